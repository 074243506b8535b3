package helium314.keyboard.settings.screens.gesturedata

/** A dictionary entry a screen's state may hold (the vault screen's callbacks cast to it). */
class DictWithInfo
