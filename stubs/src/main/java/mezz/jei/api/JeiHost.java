// Stand-in-only host for JEI (no JEI class of this name exists): loads @JeiPlugin IModPlugin classes as
// JEI would at startup, calls their registration hooks, and keeps what they registered readable.
package mezz.jei.api;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.gui.handlers.IScreenHandler;
import mezz.jei.api.registration.IGuiHandlerRegistration;

import net.minecraft.client.gui.screens.Screen;

public final class JeiHost {
    private static final List<IModPlugin> PLUGINS = new ArrayList<>();
    private static final Map<Class<?>, IScreenHandler<?>> SCREEN_HANDLERS = new LinkedHashMap<>();

    private JeiHost() {
    }

    /** Instantiates each @JeiPlugin IModPlugin among the classes and runs its registration hooks. */
    public static void load(List<Class<?>> annotatedClasses) {
        IGuiHandlerRegistration registration = new IGuiHandlerRegistration() {
            @Override
            public <T extends Screen> void addGuiScreenHandler(Class<T> guiClass, IScreenHandler<T> handler) {
                SCREEN_HANDLERS.put(guiClass, handler);
            }
        };
        for (Class<?> type : annotatedClasses) {
            if (!type.isAnnotationPresent(JeiPlugin.class) || !IModPlugin.class.isAssignableFrom(type)) {
                continue;
            }
            IModPlugin plugin;
            try {
                Constructor<?> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                plugin = (IModPlugin) constructor.newInstance();
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Cannot create JEI plugin " + type.getName(), failure);
            }
            PLUGINS.add(plugin);
            plugin.registerGuiHandlers(registration);
        }
    }

    public static List<IModPlugin> plugins() {
        return Collections.unmodifiableList(PLUGINS);
    }

    public static Map<Class<?>, IScreenHandler<?>> screenHandlers() {
        return Collections.unmodifiableMap(SCREEN_HANDLERS);
    }
}
