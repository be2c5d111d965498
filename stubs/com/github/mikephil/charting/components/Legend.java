// Stand-in for the chart library (MPAndroidChart, com.github.mikephil.charting, 3.0-era API): only the
// members this app calls, written from their use here.
package com.github.mikephil.charting.components;

/**
 * The chart's legend (not drawn by the stand-in).
 */
public class Legend extends ComponentBase {
}
