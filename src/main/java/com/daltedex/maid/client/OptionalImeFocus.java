/*
 * Connects to an optional IME focus API, found only by reflection, when it is present at runtime.
 * `findBridge` resolves its classes, methods and container once, when the class loads. `create`
 * then wraps a dynamic proxy of that API's widget interface in an opaque handle, or returns null
 * when the API is absent or fails. `setFocused` forwards focus changes through the handle, and the
 * proxy answers the API's callbacks from the shared container and the handle's own focus flag.
 */
package com.daltedex.maid.client;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

final class OptionalImeFocus {

    /**
     * Resolved once when the class loads; null means every handle is null and every focus call
     * does nothing.
     */
    private static final Bridge BRIDGE = findBridge();

    private OptionalImeFocus() {
    }

    /**
     * Returns an opaque handle, or null; callers only pass the handle back to `setFocused`.
     */
    static Object create() {
        Bridge bridge = BRIDGE;
        if (bridge == null) {
            return null;
        }
        try {
            Focus focus = new Focus(bridge);
            // The proxy is created with the API's own class loader and interface, and this Focus
            // instance handles every call made on it.
            focus.focusableProxy = Proxy.newProxyInstance(
                    bridge.loader,
                    new Class<?>[]{bridge.focusableWidget},
                    focus);
            return focus;
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Any value that is not a handle from `create`, including null, is ignored.
     */
    static void setFocused(Object handle, boolean focused) {
        if (handle instanceof Focus focus) {
            focus.setFocused(focused);
        }
    }

    // Looks up the optional IMBlocker API reflectively; returns null when it is absent.
    private static Bridge findBridge() {
        try {
            ClassLoader loader = OptionalImeFocus.class.getClassLoader();
            // Passing false loads the class without running its static initialisers; the MINECRAFT
            // lookup below then initialises the container class.
            Class<?> container = Class.forName("io.github.reserveword.imblocker.common.gui.FocusContainer", false, loader);
            Class<?> focusable = Class.forName("io.github.reserveword.imblocker.common.gui.FocusableWidget", false, loader);
            Field minecraftField = container.getField("MINECRAFT");
            // A missing container instance is treated the same as a missing API.
            Object focusContainer = minecraftField.get(null);
            if (focusContainer == null) {
                return null;
            }
            return new Bridge(
                    loader,
                    focusable,
                    focusContainer,
                    container.getMethod("requestFocus", focusable),
                    container.getMethod("removeFocus", focusable),
                    container.getMethod("getBoundsAbs"),
                    container.getMethod("getCaretPos"));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Holds the API's loader, its widget interface, its focus container and the four container
     * methods, all looked up once.
     */
    private record Bridge(ClassLoader loader,
                          Class<?> focusableWidget,
                          Object minecraftFocus,
                          Method requestFocus,
                          Method removeFocus,
                          Method getBoundsAbs,
                          Method getCaretPos) {
    }

    private static final class Focus implements InvocationHandler {

        private final Bridge bridge;
        /**
         * Set by `create` right after construction, because the proxy needs this handler to exist
         * first.
         */
        private Object focusableProxy;
        private boolean focused;
        /**
         * Once any forwarded call fails, this handle stops forwarding for good.
         */
        private boolean broken;

        private Focus(Bridge bridge) {
            this.bridge = bridge;
        }

        private void setFocused(boolean value) {
            // Repeated calls with the same state are not forwarded again.
            if (broken || focused == value) {
                return;
            }
            focused = value;
            try {
                Method method = value ? bridge.requestFocus : bridge.removeFocus;
                method.invoke(bridge.minecraftFocus, focusableProxy);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                broken = true;
            }
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            // Object methods are answered locally: the hash code is the proxy's identity hash, and
            // equality is reference identity with the proxy.
            if (method.getDeclaringClass() == Object.class) {
                return switch (name) {
                    case "toString" -> "SFN trigger-condition IME focus";
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    default -> null;
                };
            }
            // Bounds and caret position come from the shared container, and renderability follows
            // this handle's focus flag.
            return switch (name) {
                case "getFocusContainer" -> bridge.minecraftFocus;
                case "getBoundsAbs" -> bridge.getBoundsAbs.invoke(bridge.minecraftFocus);
                case "getCaretPos" -> bridge.getCaretPos.invoke(bridge.minecraftFocus);
                case "isRenderable" -> focused;
                // Default interface methods run their own bodies; any other method returns a
                // zero-like value.
                default -> method.isDefault()
                        ? InvocationHandler.invokeDefault(proxy, method, args)
                        : defaultValue(method.getReturnType());
            };
        }

        /**
         * Returns boxed zero or false for primitive return types, because returning null from a
         * proxy for a primitive result throws a NullPointerException; void and reference types get
         * null.
         */
        private static Object defaultValue(Class<?> type) {
            if (!type.isPrimitive()) {
                return null;
            }
            if (type == boolean.class) {
                return false;
            }
            if (type == char.class) {
                return '\0';
            }
            if (type == byte.class) {
                return (byte) 0;
            }
            if (type == short.class) {
                return (short) 0;
            }
            if (type == int.class) {
                return 0;
            }
            if (type == long.class) {
                return 0L;
            }
            if (type == float.class) {
                return 0F;
            }
            if (type == double.class) {
                return 0D;
            }
            return null;
        }
    }
}
