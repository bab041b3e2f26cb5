// Stand-in for Touhou Little Maid's ChatClientInfo: language, speaker name and extra lines for one chat request.
package com.github.tartaricacid.touhoulittlemaid.ai.manager.entity;

import java.util.List;

public record ChatClientInfo(String language, String name, List<String> extra) {
}
