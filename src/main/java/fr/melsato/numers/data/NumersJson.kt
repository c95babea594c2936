package fr.melsato.numers.data

import kotlinx.serialization.json.Json

object NumersJson {
    /** Pretty-printed with two-space indentation. */
    val pretty: Json = Json {
        prettyPrint = true
        prettyPrintIndent = "  "
        // Defaults such as version are always written, so readers never rely on this side's
        // defaults.
        encodeDefaults = true
        // Lets newer files with extra fields still load.
        ignoreUnknownKeys = true
        // Null values are omitted from the output.
        explicitNulls = false
    }

    /** Compact, without pretty-printing. */
    val compact: Json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
        explicitNulls = false
    }
}
