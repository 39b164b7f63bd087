package com.norralin.ubimaplib.mozz;

public class SubstringMatcher {

    /**
     * Dynamic programming in O(len1*len2) time and memory, returning the longest common substring
     * length, e.g. "abcde" and "xbcdy" give 3; an empty string gives 0. A non-null returnSub is
     * set to that substring.
     */
    public static final int longestCommonSubstring(String s1, String s2, StringBuilder returnSub) {
        String[][] substrings = new String[s1.length() + 1][s2.length() + 1];
        int[][] lengths = new int[s1.length() + 1][s2.length() + 1];

        for (int i = 0; i <= s1.length(); i++) {
            lengths[i][0] = 0;
            substrings[i][0] = "";
        }

        for (int i = 0; i <= s2.length(); i++) {
            lengths[0][i] = 0;
            substrings[0][i] = "";
        }

        int max = 0;
        for (int i = 0; i < s1.length(); i++) {
            for (int j = 0; j < s2.length(); j++) {
                char c1 = s1.charAt(i);
                char c2 = s2.charAt(j);
                if (c1 == c2) {
                    // A run starts here at an edge or after a mismatch, where no substring is kept.
                    if (i == 0 || j == 0 || lengths[i][j] == 0) {
                        lengths[i + 1][j + 1] = 1;
                        substrings[i + 1][j + 1] = c1 + "";
                    } else {
                        // A cell holds the length of the common run ending at s1[i] and s2[j],
                        // extending the diagonal run by one.
                        lengths[i + 1][j + 1] = lengths[i][j] + 1;
                        substrings[i + 1][j + 1] = substrings[i][j] + c1;
                    }
                    if (lengths[i + 1][j + 1] > max) {
                        max = lengths[i + 1][j + 1];
                        if (returnSub != null) {
                            returnSub.replace(0, returnSub.length(), substrings[i + 1][j + 1]);
                        }
                    }
                }
            }
        }
        return max;
    }

}
