package helium314.keyboard.latin.dictionary

/** Where a suggestion comes from. */
open class Dictionary(mDictType: String) {
    companion object {
        @JvmField val DICTIONARY_HARDCODED = Dictionary("hardcoded")
        @JvmField val DICTIONARY_USER_TYPED = Dictionary("user_typed")
    }
}
