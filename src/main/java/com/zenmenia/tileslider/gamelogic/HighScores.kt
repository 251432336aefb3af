package com.zenmenia.tileslider.gamelogic

class HighScores {
    private val scores = arrayListOf<Score>()

    fun addScore(name: String, score: Int) {
        scores.add(Score(name, score))
    }

    /**
     * Expects "name;score", the score after the last ';' (a name may hold one); a non-number
     * score throws.
     */
    fun addScoreFromPreference(nameScore: String?){
        nameScore?.let {
            scores.add(Score(it.substringBeforeLast(";"), it.substringAfterLast(";")))
        }
    }

    /**
     * Sorts ascending in place and keeps the 10 highest, so the lowest kept score comes first.
     */
    fun getScoresSorted(): List<Score>{
        scores.sort()
        if (scores.size > 10){
            return scores.subList(scores.size-10, scores.size)
        }
        return scores
    }

    fun validHighScore(score: Int): Boolean{
        // Compares to the lowest of the top ten; an empty list throws.
        return getScoresSorted()[0].score < score
    }

}
