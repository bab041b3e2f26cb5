/*
 * Gives the client screens two entry points into the help screen: open shows its syntax page, and
 * parent maps a help screen back to the screen beneath it. Both go through the lazily bound
 * Binding methods and fall back quietly when a method is missing or a call fails.
 */
package com.daltedex.maid.client;

import com.daltedex.maid.TouhouLittleMaidAfn;

import java.lang.reflect.Method;

import net.minecraft.client.gui.screens.Screen;

/**
 * Optional bridge to the AFN help screen's syntax page.
 *
 * <p>The help screen is referenced by name and reached through reflection, so it is not a hard
 * dependency. The methods are looked up lazily on first use and cached; failures are logged once.
 */
final class AfnSyntaxHelp {
    /**
     * Also used in parent to recognise help-screen instances by exact class name.
     */
    private static final String SCREEN = "com.daltedex.client.screen.AFNHelpScreen";
    /**
     * Passed to openSyntax as the page anchor.
     */
    static final String ANCHOR = "syntax.formats";
    /**
     * Set by the first reported failure; every later failure is silent.
     */
    private static boolean reported;

    private AfnSyntaxHelp() {
    }

    /**
     * Holder class: the JVM initializes it on first access, so both lookups run once. A null field
     * marks a lookup that failed for the rest of the session.
     */
    private static final class Binding {
        private static final Method OPEN = method("openSyntax", Screen.class, String.class);
        private static final Method PARENT = method("parentScreen");

        private static Method method(String name, Class<?>... arguments) {
            try {
                // initialize = false finds the class without running its static initializer;
                // getMethod sees public methods only.
                return Class.forName(SCREEN, false, AfnSyntaxHelp.class.getClassLoader())
                        .getMethod(name, arguments);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
                report(failure);
                return null;
            }
        }
    }

    static boolean available() {
        return Binding.OPEN != null && Binding.PARENT != null;
    }

    static boolean open(Screen parent) {
        if (!available()) {
            return false;
        }
        try {
            // A null receiver means openSyntax is called as a static method.
            Binding.OPEN.invoke(null, parent, ANCHOR);
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            report(failure);
            return false;
        }
    }

    static Screen parent(Screen screen) {
        // Null and non-help screens are returned unchanged, so callers can pass any screen.
        if (screen == null || !screen.getClass().getName().equals(SCREEN)) {
            return screen;
        }
        if (Binding.PARENT == null) {
            return screen;
        }
        try {
            // parentScreen is called on the help-screen instance; if the call fails, the help
            // screen itself is returned.
            return (Screen) Binding.PARENT.invoke(screen);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            report(failure);
            return screen;
        }
    }

    private static void report(Throwable failure) {
        if (reported) {
            return;
        }
        reported = true;
        TouhouLittleMaidAfn.LOGGER.warn("AFN syntax help is unavailable: {}", failure.toString());
    }
}
