// Stand-in for Touhou Little Maid's LLMClient: the language-model client handed to async tools (no service here).
package com.github.tartaricacid.touhoulittlemaid.ai.service.llm;

public interface LLMClient {
}
