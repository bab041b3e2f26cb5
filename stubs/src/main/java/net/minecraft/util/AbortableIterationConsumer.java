// Stand-in for Minecraft's net.minecraft.util.AbortableIterationConsumer: a visitor that can stop
// an iteration early.
package net.minecraft.util;

@FunctionalInterface
public interface AbortableIterationConsumer<T> {
    Continuation accept(T value);

    enum Continuation {
        CONTINUE,
        ABORT;

        public boolean shouldAbort() {
            return this == ABORT;
        }
    }
}
