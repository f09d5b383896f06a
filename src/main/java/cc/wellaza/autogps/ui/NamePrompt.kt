package cc.wellaza.autogps.ui

/**
 * A pending "name this favorite" prompt: the suggested name and what to do with the name the user
 * confirms.
 */
class NamePrompt(val initial: String, val onSave: (String) -> Unit)
