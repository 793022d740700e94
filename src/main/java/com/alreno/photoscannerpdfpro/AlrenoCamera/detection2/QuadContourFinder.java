package com.alreno.photoscannerpdfpro.AlrenoCamera.detection2;

import com.alreno.photoscannerpdfpro.AlrenoCamera.Structures.Contour_from_4_edges;
import com.alreno.photoscannerpdfpro.AlrenoCamera.Structures.Edge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Builds quadrilateral candidates from straight edges: every choice of four edges is tried in each
 * of its three cyclic orders, neighbouring sides must not be parallel, and the candidate must pass
 * the checks of Contour_from_4_edges (corners inside the image, side lengths, ratios, angles).
 */
public class QuadContourFinder {

    /**
     * Only the longest edges take part, which bounds the work per frame.
     */
    private static final int MAX_EDGES = 12;

    public static void findQuads(ArrayList<Edge> edges, List<Contour_from_4_edges> quads, int width, int height) {
        List<Edge> longest = new ArrayList<>(edges);
        Collections.sort(longest, new Comparator<Edge>() {
            @Override
            public int compare(Edge a, Edge b) {
                return Float.compare(b.length, a.length);
            }
        });
        if (longest.size() > MAX_EDGES) longest = longest.subList(0, MAX_EDGES);

        int n = longest.size();
        for (int a = 0; a < n; a++)
            for (int b = a + 1; b < n; b++)
                for (int c = b + 1; c < n; c++)
                    for (int d = c + 1; d < n; d++) {
                        Edge ea = longest.get(a), eb = longest.get(b), ec = longest.get(c), ed = longest.get(d);
                        addIfQuad(quads, width, height, ea, eb, ec, ed);
                        addIfQuad(quads, width, height, ea, eb, ed, ec);
                        addIfQuad(quads, width, height, ea, ec, eb, ed);
                    }
    }

    private static void addIfQuad(List<Contour_from_4_edges> quads, int width, int height, Edge... order) {
        for (int i = 0; i < order.length; i++)
            if (Edge.isParallel(order[i], order[(i + 1) % order.length])) return;
        Contour_from_4_edges quad = new Contour_from_4_edges(new ArrayList<>(Arrays.asList(order)), width, height);
        if (quad.isGood) quads.add(quad);
    }
}
