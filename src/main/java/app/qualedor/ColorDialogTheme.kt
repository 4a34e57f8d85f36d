package app.qualedor

/** Colours of the category and colour dialogs: background, text, secondary text and accent. */
class ColorDialogTheme(val background: Int, val text: Int, val secondary: Int, val accent: Int)
