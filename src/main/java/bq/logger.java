/*
 * Parses a small key=value config into an ordered list of appenders per named logger. Each log
 * call goes to every appender whose enable flag, level and category mask all accept it. Loggers
 * live in a static registry keyed by name, so reset_config can re-parse a logger's settings by
 * name, and create_logger with an existing name replaces the registry entry. A log call formats
 * the message once and stamps it. It then hands the same line to console output or to an
 * append-mode file that is reopened for each line, and returns whether any appender took it.
 */
package bq;

import android.app.ActivityThread;
import android.app.Application;

import bq.def.logger_category_base;
import bq.def.logger_category_set_base;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * A named logger configured by "key=value" lines: each appenders_config.NAME.* group describes one
 * appender (type console, text_file or compressed_file, levels, file_name, enable, categories_mask)
 * and logger.appenders lists the ones in use. Files are written under the application's files
 * directory (the working directory when there is no application): NAME.log for text_file,
 * NAME.logcompr (gzip members) for compressed_file.
 */
public class logger {
    /**
     * Index order is the level number used by log_v (0) through log_f (5) and by appender.levels;
     * the first letter of each name tags the line.
     */
    private static final String[] LEVELS = {"verbose", "debug", "info", "warning", "error", "fatal"};
    /**
     * Guarded by the class lock through the static synchronized methods.
     */
    private static final Map<String, logger> loggers = new HashMap<>();

    private final String name;
    private final logger_category_set_base category_set;
    /**
     * reset_config replaces this list as a whole rather than editing it in place.
     */
    private List<appender> appenders = new ArrayList<>();

    private static class appender {
        String name;
        String type;
        /**
         * levels[i] true means level i is written; all are false by default, so an appender with
         * no levels key writes nothing.
         */
        boolean[] levels = new boolean[LEVELS.length];
        String file_name;
        boolean enable = true;
        List<String> categories_mask = new ArrayList<>();
    }

    private logger(String name, logger_category_set_base category_set) {
        this.name = name;
        this.category_set = category_set;
    }

    public static synchronized logger create_logger(String name, String config, logger_category_set_base category_set) {
        logger l = new logger(name, category_set);
        l.appenders = parse(config);
        loggers.put(name, l);
        return l;
    }

    public static synchronized void reset_config(String name, String config) {
        logger l = loggers.get(name);
        if (l != null) {
            l.appenders = parse(config);
        }
    }

    /**
     * Nothing to set up: each write finds the files directory of the current application.
     */
    public static void init() {
    }

    /**
     * Every line is written through at once, so there is nothing left to flush.
     */
    public static void force_flush() {
    }

    private static File get_file(String file_name, boolean compressed) {
        Application app = ActivityThread.currentApplication();
        File base_dir = app != null ? app.getFilesDir() : new File(".");
        return new File(base_dir, file_name + (compressed ? ".logcompr" : ".log"));
    }

    public synchronized void set_appenders_enable(String appender_name, boolean enable) {
        for (appender a : appenders) {
            // Matches by name or by type, so passing console toggles every console appender; the
            // change lasts only until the next reset_config re-parses.
            if (a.name.equals(appender_name) || a.type.equals(appender_name)) {
                a.enable = enable;
            }
        }
    }

    private static List<appender> parse(String config) {
        Map<String, String> values = new HashMap<>();
        // Later lines overwrite earlier ones with the same key; lines with no '=' or starting with
        // '=' are skipped.
        for (String line : config.split("\r?\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        // LinkedHashMap keeps the order of logger.appenders and collapses a repeated name into one
        // appender at its first position; with no logger.appenders key the list is empty and
        // nothing is ever written.
        Map<String, appender> found = new LinkedHashMap<>();
        for (String appender_name : list(values.get("logger.appenders"))) {
            String prefix = "appenders_config." + appender_name + ".";
            appender a = new appender();
            a.name = appender_name;
            a.type = values.getOrDefault(prefix + "type", "");
            a.file_name = values.getOrDefault(prefix + "file_name", appender_name);
            // Only the exact text false disables; a missing key or any other value leaves the
            // appender on.
            a.enable = !"false".equals(values.get(prefix + "enable"));
            // For example levels=[info, error] sets levels[2] and levels[4]; unknown or
            // differently cased names are ignored.
            for (String level : list(values.get(prefix + "levels"))) {
                int i = Arrays.asList(LEVELS).indexOf(level);
                if (i >= 0) {
                    a.levels[i] = true;
                }
            }
            // An explicit empty mask [] gives an empty list, which in_mask never matches, so that
            // appender writes nothing.
            a.categories_mask = list(values.getOrDefault(prefix + "categories_mask", "[*]"));
            found.put(appender_name, a);
        }
        return new ArrayList<>(found.values());
    }

    private static List<String> list(String value) {
        List<String> items = new ArrayList<>();
        if (value != null) {
            // Strips every bracket, not just the outer pair, then splits on commas and drops
            // blanks: "[a, ,b]" gives a and b.
            for (String item : value.replace("[", "").replace("]", "").split(",")) {
                if (!item.trim().isEmpty()) {
                    items.add(item.trim());
                }
            }
        }
        return items;
    }

    private static boolean in_mask(List<String> mask, String category) {
        for (String m : mask) {
            // An entry matches itself and its dotted children: net matches net and net.http but
            // not network.
            if (m.equals("*") || category.equals(m) || category.startsWith(m + ".")) {
                return true;
            }
        }
        return false;
    }

    static String format(String message, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int arg = 0;
        int at;
        // Placeholders are filled left to right until arguments run out: format("a {} b {}", 1)
        // appends "a 1", stops with from=4, then adds " b {}". Extra arguments are ignored, and
        // null args leaves the message unchanged.
        while ((at = message.indexOf("{}", from)) >= 0 && args != null && arg < args.length) {
            sb.append(message, from, at).append(args[arg++]);
            from = at + 2;
        }
        return sb.append(message.substring(from)).toString();
    }

    private synchronized boolean log(int level, logger_category_base category, String message, Object... args) {
        // category.index must be a valid position in the set's name array; masks are matched
        // against this name.
        String category_name = category_set.get_all_categories()[category.index];
        String line = null;
        boolean written = false;
        for (appender a : appenders) {
            if (!a.enable || !a.levels[level] || !in_mask(a.categories_mask, category_name)) {
                continue;
            }
            // The timestamp and formatting are built only once, when the first appender accepts,
            // and the same line is reused for every later appender.
            if (line == null) {
                line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                        + " [" + LEVELS[level].charAt(0) + "] [" + name + "] [" + category_name + "] "
                        + format(message, args) + "\n";
            }
            // |= keeps going after a success so every matching appender gets the line; the result
            // is true if at least one write succeeded.
            written |= write(a, line);
        }
        return written;
    }

    private static boolean write(appender a, String line) {
        if (a.type.equals("console")) {
            System.out.print(line);
            return true;
        }
        boolean compressed = a.type.equals("compressed_file");
        // Unknown or empty types, where empty is the default when type is missing, write nothing
        // and count as a failure.
        if (!compressed && !a.type.equals("text_file")) {
            return false;
        }
        File file = get_file(a.file_name, compressed);
        // Creates the files directory if it is absent; the parent is never null because the file
        // is always built with a base directory.
        file.getParentFile().mkdirs();
        // Opens in append mode with a fresh GZIPOutputStream for each line. Each line therefore
        // becomes its own complete gzip member, finished when try-with-resources closes the
        // stream.
        try (OutputStream out = compressed ? new GZIPOutputStream(new FileOutputStream(file, true))
                : new FileOutputStream(file, true)) {
            out.write(line.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean log_v(logger_category_base category, String message, Object... args) {
        return log(0, category, message, args);
    }

    public boolean log_d(logger_category_base category, String message, Object... args) {
        return log(1, category, message, args);
    }

    public boolean log_i(logger_category_base category, String message, Object... args) {
        return log(2, category, message, args);
    }

    public boolean log_w(logger_category_base category, String message, Object... args) {
        return log(3, category, message, args);
    }

    public boolean log_e(logger_category_base category, String message, Object... args) {
        return log(4, category, message, args);
    }

    public boolean log_f(logger_category_base category, String message, Object... args) {
        return log(5, category, message, args);
    }
}
