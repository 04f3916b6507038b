/*
 * Public arithmetic and magic-number calls forward to demo_sdk_init's native methods; the first
 * call initialises that class, which loads the native library.
 */
package bq.wukong.demo_sdk;

public class demo_sdk {

    public static int add(int a, int b) {
        return demo_sdk_init.add(a, b);
    }

    public static int sub(int a, int b) {
        return demo_sdk_init.sub(a, b);
    }

    public static int get_magic_number() {
        return demo_sdk_init.get_magic_number();
    }

    public static int wukong_magic() {
        return demo_sdk_init.wukong_magic();
    }
}
