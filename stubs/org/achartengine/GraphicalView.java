// Stand-in for AChartEngine's GraphicalView, written from its callers: a view that draws its
// dataset with its renderer.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class GraphicalView extends View {

	private final XYMultipleSeriesDataset dataset;
	private final XYMultipleSeriesRenderer renderer;

	public GraphicalView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer) {
		super(context);
		this.dataset = dataset;
		this.renderer = renderer;
	}

	/**
	 * AChartEngine's GraphicalView also handles touch, pan and zoom; this view only draws.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		renderer.draw(canvas, getWidth(), getHeight(), dataset);
	}
}
