package de.priritor.commons.util.boundedregex;

import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Regular expression matching that gives up after a timeout, so a pattern that backtracks badly
 * cannot hold a request thread. The input is wrapped in a CharSequence that checks the deadline
 * each time the matcher reads a character.
 */
public final class BoundedRegex {

    private BoundedRegex() {
    }

    /**
     * @return true if the whole input matches the regular expression.
     * @throws java.util.regex.PatternSyntaxException if the regular expression is invalid
     * @throws TimeoutExceededException if matching takes longer than the timeout
     */
    public static boolean matches(String regex, CharSequence input, long timeoutInSeconds) {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutInSeconds);
        return Pattern.compile(regex).matcher(new DeadlineCharSequence(input, deadline, regex)).matches();
    }

    private static class DeadlineCharSequence implements CharSequence {
        private final CharSequence inner;
        private final long deadline;
        private final String regex;

        DeadlineCharSequence(CharSequence inner, long deadline, String regex) {
            this.inner = inner;
            this.deadline = deadline;
            this.regex = regex;
        }

        @Override
        public char charAt(int index) {
            if (System.nanoTime() - deadline > 0) {
                throw new TimeoutExceededException("Timeout exceeded while matching regular expression " + regex);
            }
            return inner.charAt(index);
        }

        @Override
        public int length() {
            return inner.length();
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            return new DeadlineCharSequence(inner.subSequence(start, end), deadline, regex);
        }

        @Override
        public String toString() {
            return inner.toString();
        }
    }
}
