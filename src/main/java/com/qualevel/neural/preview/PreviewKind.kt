package com.qualevel.neural.preview

/** Artifact types Preview can render. */
enum class PreviewKind {
    /**
     * Adding a value requires a new branch in PreviewStore.publish's exhaustive when.
     */
    Html,
    Url,
    Text,
    Files,
}
