// Stand-in for the host platform: the platform log; writes to standard error.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message, Object... args) {
        print("INFO", message, args);
    }

    public void error(String message, Object... args) {
        print("ERROR", message, args);
    }

    /**
     * Prints only the throwable's toString with no stack trace, unlike the platform log.
     */
    public void error(String message, Throwable e) {
        error(message + ": " + e);
    }

    private void print(String level, String message, Object... args) {
        for (Object arg : args) {
            message = message.replaceFirst("\\{\\}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
        }
        System.err.println(level + " " + name + " " + message);
    }
}
