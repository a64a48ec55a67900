/*
 * Table-checks the condition-code to image mapping at both ends of each range and in the gaps
 * between ranges, and checks how capitalize cases words.
 */
package com.peltera.watchface.chromeled.weather.OpenWeather;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WeatherHelpersTest {
    @Test
    public void conditionRangesAreInclusiveAndGapsFallBackTo3200() {
        // Each pair is an input code and the image code it should give. Neighbours such as 232 and
        // 233 show that range ends are inclusive. Unmatched codes, -1 included, give 3200.
        int[][] codeToImage = {{199, 3200}, {200, 4}, {232, 4}, {233, 3200}, {300, 9}, {321, 9}, {322, 3200},
                {501, 11}, {502, 12}, {511, 10}, {521, 11}, {531, 12}, {600, 14}, {601, 16}, {602, 41}, {612, 8},
                {615, 5}, {622, 10}, {700, 3200}, {701, 15}, {771, 15}, {781, 2}, {800, 32}, {804, 44}, {903, 25},
                {904, 36}, {905, 24}, {906, 17}, {951, 44}, {955, 20}, {959, 24}, {960, 37}, {962, 2}, {963, 3200}, {-1, 3200}};
        for (int[] pair : codeToImage) {
            assertEquals("code " + pair[0], pair[1], ConvertCondition.ConvertConditionResult(pair[0]));
        }
    }

    @Test
    public void capitalizeCasesEachWordAndKeepsSpaces() {
        assertEquals("Light Rain", StringFormater.capitalize("light RAIN"));
        assertEquals("Broken  Clouds", StringFormater.capitalize("broken  clouds"));
        // A leading space empties the whole result rather than being trimmed. The empty string
        // also gives the empty string.
        assertEquals("", StringFormater.capitalize(" leading space"));
        assertEquals("", StringFormater.capitalize(""));
    }
}
