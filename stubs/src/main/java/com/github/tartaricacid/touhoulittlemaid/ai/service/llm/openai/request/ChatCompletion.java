// Stand-in for Touhou Little Maid's ChatCompletion request: the chat request a tool's trigger is asked about.
package com.github.tartaricacid.touhoulittlemaid.ai.service.llm.openai.request;

public class ChatCompletion {
    public ChatCompletion() {
    }
}
