/*
 * Turns a shell-style wildcard, where * matches any run of characters and ? matches one character,
 * into the cheapest matcher that fits it. Text without wildcards becomes an exact comparison, a
 * single trailing * becomes a prefix test, "*" alone becomes a shared always-true matcher, and
 * anything else becomes a regex with the literal parts quoted by \Q and \E. main compiles its
 * first argument and prints the result for each remaining argument.
 */
package de.lorvivia.toolkit;

import java.util.regex.Pattern;

public abstract class SimplePattern {

    private static class AlwaysTruePattern extends SimplePattern {

        protected AlwaysTruePattern() {
        }

        public boolean matches(String what) {
            return true;
        }

        public String toString() {
            return "[SP|AlwaysTrue]";
        }
    }

    private static class ComparePattern extends SimplePattern {

        /**
         * Only the exact-comparison form reports itself as fixed.
         */
        @Override
        public boolean isFixed() {
            return true;
        }

        private String wildcard;

        public ComparePattern(String wildcard) {
            this.wildcard = wildcard;
        }

        public boolean matches(String what) {
            return wildcard.equals(what);
        }

        public String toString() {
            return "[SP|Equals:" + wildcard + "]";
        }
    }

    private static class StartsWithPattern extends SimplePattern {

        private String wildcard;

        public StartsWithPattern(String wildcard) {
            this.wildcard = wildcard;
        }

        public boolean matches(String what) {
            return what.startsWith(wildcard);
        }

        public String toString() {
            return "[SP|StartsWith:" + wildcard + "]";
        }
    }

    private static class ProxiedPattern extends SimplePattern {

        private Pattern p;

        public ProxiedPattern(String wildcard) {
            this.p = Pattern.compile(wildcard);
        }

        public boolean matches(String what) {
            // The regex must cover the whole string, because matches() is used.
            return p.matcher(what).matches();
        }

        public String toString() {
            return "[SP|Matches:" + p + "]";
        }
    }

    public static void main(String[] args) {
        SimplePattern sp = compile(args[0]);
        for (int c = 1; c < args.length; c++) {
            System.out.println(args[c] + " ./. " + sp + " = " + sp.matches(args[c]));
        }
    }

    public boolean isFixed() {
        return false;
    }

    /**
     * Created lazily by compile and reused for every "*" pattern.
     */
    static AlwaysTruePattern alwaysTruePattern;

    /**
     * The regex is built during the scan but used only in the last case. For example, "a*b?"
     * builds \Qa\E.*\Qb\E.\Q\E, "ab*" becomes a prefix test for "ab", and "*a" falls to the regex
     * because its star is not last.
     */
    public static SimplePattern compile(String wildcard) {
        StringBuilder newpattern = new StringBuilder("\\Q");
        boolean lastStar = false;
        int seenJoker = 0;
        for (int c = 0; c < wildcard.length(); c++) {
            char ch = wildcard.charAt(c);
            if (ch == '*') {
                newpattern.append("\\E.*\\Q");
                seenJoker++;
                lastStar = true;
            } else if (ch == '?') {
                newpattern.append("\\E.\\Q");
                seenJoker++;
                lastStar = false;
            } else {
                newpattern.append(ch);
                lastStar = false;
            }
        }
        if (seenJoker != 0) {
            // A prefix test works only when the only wildcard is a final *; a ? or a second *
            // needs the regex.
            if (lastStar && (seenJoker == 1)) {
                int len = wildcard.length();
                if (len == 1) {
                    if (alwaysTruePattern == null)
                        alwaysTruePattern = new AlwaysTruePattern();
                    return alwaysTruePattern;
                }
                return new StartsWithPattern(wildcard.substring(0, len - 1));
            } else {
                newpattern.append("\\E");
                return new ProxiedPattern(newpattern.toString());
            }
        }
        return new ComparePattern(wildcard);
    }

    public abstract boolean matches(String what);
}
