// Stand-in for the Inke net-quality evaluator SDK (not served): scores from the latest RTT samples it is given.
package com.meelive.iknetevaluator;

import com.meelive.iknetevaluator.model.NetQualityReport;
import com.meelive.iknetevaluator.model.TcpRttReport;

import java.util.ArrayDeque;
import java.util.Collections;

public final class IkNetQualityEvaluator {
    private static final int WINDOW = 20;
    private static final IkNetQualityEvaluator INSTANCE = new IkNetQualityEvaluator();
    private final ArrayDeque<Double> samples = new ArrayDeque<>();

    private IkNetQualityEvaluator() {
    }

    public static IkNetQualityEvaluator getInstance() {
        return INSTANCE;
    }

    public synchronized void updateRttReport(TcpRttReport report) {
        if (report.rtt < 0) {
            return;
        }
        samples.addLast(report.rtt);
        if (samples.size() > WINDOW) {
            samples.removeFirst();
        }
    }

    /**
     * Delay from the mean RTT (100 up to 50 ms, 0 from 1000 ms), stability from its standard
     * deviation (100 up to 10 ms, 0 from 500 ms); both -1 before any sample.
     */
    public synchronized NetQualityReport getNetQuality() {
        if (samples.isEmpty()) {
            return new NetQualityReport(-1, -1);
        }
        double sum = 0, squares = 0;
        for (double rtt : samples) {
            sum += rtt;
            squares += rtt * rtt;
        }
        double mean = sum / samples.size();
        double deviation = Math.sqrt(Math.max(0, squares / samples.size() - mean * mean));
        return new NetQualityReport(score(mean, 50, 1000), score(deviation, 10, 500));
    }

    /**
     * Queueing delay of the latest sample above the lowest one seen: 100 up to 20 ms, 0 from 500
     * ms; -1 before any sample.
     */
    public synchronized int getLocalCongestionScore() {
        if (samples.isEmpty()) {
            return -1;
        }
        return score(samples.getLast() - Collections.min(samples), 20, 500);
    }

    private static int score(double value, double best, double worst) {
        double ratio = (value - best) / (worst - best);
        return (int) Math.round(100 * (1 - Math.min(1, Math.max(0, ratio))));
    }
}
