// Stand-in for MPAndroidChart's Description (not served on Maven Central): only the type of PieChart.setDescription; this stand-in draws no description text.
package com.github.mikephil.charting.components;

public class Description {
}
