// Stand-in for brigadier's com.mojang.brigadier.Message: a text that an error or feedback carries.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
