// Stand-in for the platform-AI connector library's constants: the kinds of generation request.
package com.zoho.platformai.ai.constants;

public class PlatformAIConstants {

    private PlatformAIConstants() {
    }

    public enum Endpoint {
        CHAT, REPHRASE, GRAMMAR, SHORTNOTE, EMAIL_REPLY
    }
}
