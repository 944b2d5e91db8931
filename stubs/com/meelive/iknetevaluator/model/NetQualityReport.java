// Stand-in for the Inke net-quality evaluator's report (not served): scores 0..100, -1 while unknown.
package com.meelive.iknetevaluator.model;

public class NetQualityReport {
    public final int delayScore;
    public final int stabilityScore;

    public NetQualityReport(int delayScore, int stabilityScore) {
        this.delayScore = delayScore;
        this.stabilityScore = stabilityScore;
    }

    /**
     * Rated by the lower of the two scores: "good" from 80, "normal" from 50, else "bad".
     */
    public String getNetQualityString() {
        int score = Math.min(delayScore, stabilityScore);
        return score < 0 ? "unknown" : score >= 80 ? "good" : score >= 50 ? "normal" : "bad";
    }

    @Override
    public String toString() {
        return "NetQualityReport{delayScore=" + delayScore + ", stabilityScore=" + stabilityScore + '}';
    }
}
