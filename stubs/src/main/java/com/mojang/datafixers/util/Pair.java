// Stand-in for DataFixerUpper's com.mojang.datafixers.util.Pair: a pair of values, used only as a type here
// (the brain task lists the mod returns hold none).
package com.mojang.datafixers.util;

public final class Pair<F, S> {
}
