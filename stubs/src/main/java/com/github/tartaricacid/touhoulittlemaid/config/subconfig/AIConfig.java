// Stand-in for Touhou Little Maid's AIConfig: the AI switches the mod reads (off by default, settable).
package com.github.tartaricacid.touhoulittlemaid.config.subconfig;

import java.util.concurrent.atomic.AtomicBoolean;

public final class AIConfig {
    public static final AtomicBoolean TTS_ENABLED = new AtomicBoolean(false);

    private AIConfig() {
    }
}
