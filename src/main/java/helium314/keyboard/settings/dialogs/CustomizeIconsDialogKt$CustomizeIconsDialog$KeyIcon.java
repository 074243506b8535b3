package helium314.keyboard.settings.dialogs;

/** A key icon a screen's state may hold (the vault screen's entry actions cast to it). */
public final class CustomizeIconsDialogKt$CustomizeIconsDialog$KeyIcon {
}
