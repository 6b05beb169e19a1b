/*
 * Immutable holder around one RasterParameters reference, set once at construction so it can
 * travel inside a snapshot.
 */
package pl.net.vallato.burze.holders;

import pl.net.vallato.burze.strokes.RasterParameters;

public class RasterParametersHolder {
    private final RasterParameters parameters;

    public RasterParametersHolder(RasterParameters parameters) {
        this.parameters = parameters;
    }

    public RasterParameters getParameters() {
        return parameters;
    }
}
