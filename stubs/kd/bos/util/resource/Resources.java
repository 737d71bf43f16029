package kd.bos.util.resource;

/**
 * Stand-in for the platform's multilingual resources: it has no translations, so it returns the
 * given text, formatted with the arguments when there are some.
 */
public class Resources {

    public static String getString(String text, String key, String project, Object... args) {
        return args.length == 0 ? text : String.format(text, args);
    }
}
