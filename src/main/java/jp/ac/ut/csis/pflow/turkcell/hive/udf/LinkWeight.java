/*
 * Dial weight that seeds node weights from Gaussian kernels centred on given points before
 * routing. Each map entry pairs a centre with a range; nodes beyond that range are skipped, and
 * nodes inside it gain a normal-density weight with sigma set to half the range. Weights from
 * overlapping centres add up, and the arrival node always gets 1.0 extra.
 */
package jp.ac.ut.csis.pflow.turkcell.hive.udf;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.ac.ut.csis.pflow.geom.DistanceUtils;
import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.routing2.logic.Dial;
import jp.ac.ut.csis.pflow.routing2.res.Network;
import jp.ac.ut.csis.pflow.routing2.res.Node;

public class LinkWeight extends Dial.DialWeight {

    /**
     * Centre point mapped to its cut-off range; setWeights replaces the whole map.
     */
    private Map<LonLat, Double> _weights;

    protected LinkWeight() {
        this(new LinkedHashMap<LonLat, Double>());
    }
    
    protected LinkWeight(Map<LonLat, Double> weights) {
        _weights = weights;
    }
    
    public void setWeights(Map<LonLat, Double> weights) {
        _weights = weights;
    }
    
    protected Map<Node, Double> createInitialWeights(Network network, Node depnode, Node arrnode) {
        Map<Node, Double> weights = new Hashtable<>();
        for (Map.Entry<LonLat, Double> entry : _weights.entrySet()) {
            LonLat bspoint = entry.getKey();
            double sigma2  = entry.getValue();
            // The stored value is the cut-off range, and sigma is half of it, so a node up to two
            // sigma away still counts.
            double sigma   = sigma2/2;
            for (Node node : network.listNodes()) {
                double d = 0;
                if ((d = DistanceUtils.distance(bspoint, node)) > sigma2) continue;
                // With range 200, sigma is 100; a node 100 away gets 1/(sqrt(2π)·100)·exp(-0.5) ≈
                // 0.003989·0.6065 ≈ 0.00242.
                double w = 1.0/Math.sqrt(2.0 * Math.PI * sigma * sigma) *
                    Math.exp(-1.0*(d*d)/(2.0*sigma*sigma));
                weights.put(node, (weights.containsKey(node)) ? weights.get(node) + w : w);
            }
        }
        // The arrival node gets 1.0 added even when no centre reaches it.
        weights.put(arrnode, (weights.containsKey(arrnode)) ? weights.get(arrnode) + 1.0 : 1.0);
        return weights;
    }
}
