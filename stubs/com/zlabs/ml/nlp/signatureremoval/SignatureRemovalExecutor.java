// Stand-in for the ML library's e-mail signature remover: cuts a mail body at the first line that
// starts a signature or a quoted earlier mail (sign-off words, "-- ", "Sent from", "On ... wrote:",
// "From:" headers) and returns the text above it.
package com.zlabs.ml.nlp.signatureremoval;

import java.util.regex.Pattern;

public class SignatureRemovalExecutor {

    private static final Pattern SIGNATURE_START = Pattern.compile(
            "^(--\\s*|__+|(best|kind|warm)?\\s*regards\\b.*|thanks( and regards)?[,!.]?|thank you[,!.]?|cheers[,!.]?|sincerely[,!.]?"
            + "|sent from my .*|on .* wrote:|from:\\s.*|-+\\s*original message\\s*-+)$",
            Pattern.CASE_INSENSITIVE);

    private SignatureRemovalExecutor() {
    }

    public static String runModel(String mailContent) {
        if (mailContent == null) {
            return null;
        }
        StringBuilder kept = new StringBuilder();
        for (String line : mailContent.split("\\r?\\n", -1)) {
            if (SIGNATURE_START.matcher(line.trim()).matches()) {
                break;
            }
            kept.append(line).append('\n');
        }
        return kept.toString().trim();
    }
}
