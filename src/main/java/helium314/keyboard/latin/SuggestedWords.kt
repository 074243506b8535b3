package helium314.keyboard.latin

import helium314.keyboard.latin.dictionary.Dictionary

/** The words the strip shows, first the typed word where there is one. */
open class SuggestedWords(
    @JvmField protected val mSuggestedWordInfoList: ArrayList<SuggestedWordInfo>,
    mRawSuggestions: ArrayList<SuggestedWordInfo>?,
    mTypedWordValid: Boolean,
    mWillAutoCorrect: Boolean,
    mIsObsoleteSuggestions: Boolean,
    mInputStyle: Int,
    mSequenceNumber: Int
) {
    fun size() = mSuggestedWordInfoList.size
    open fun getWord(indexOfSuggestedWord: Int): String = mSuggestedWordInfoList[indexOfSuggestedWord].mWord
    open fun getLabel(indexOfSuggestedWord: Int): String = getWord(indexOfSuggestedWord)
    open fun getInfo(indexOfSuggestedWord: Int): SuggestedWordInfo = mSuggestedWordInfoList[indexOfSuggestedWord]

    open class SuggestedWordInfo(
        @JvmField val mWord: String,
        mPrevWordsContext: String,
        mScore: Int,
        @JvmField val mKindAndFlags: Int,
        mSourceDict: Dictionary,
        mIndexOfTouchPointOfSecondWord: Int,
        mAutoCommitFirstWordConfidence: Int
    ) {
        val isPunctuation get() = mKindAndFlags == KIND_PUNCTUATION
        override fun toString() = mWord

        companion object {
            const val KIND_TYPED = 0
            const val KIND_CORRECTION = 2
            const val KIND_PUNCTUATION = 5
            const val KIND_SHORTCUT = 7
        }
    }

    companion object {
        @JvmField val EMPTY = SuggestedWords(ArrayList(), null, false, false, false, 0, -1)
    }
}
