/*
 * Draws a camera framing overlay: half-transparent dark gray bands along all four edges of the
 * view, then four blue L-shaped corner markers at the inner corners of those bands. Everything is
 * recomputed from the current view size on each onDraw, reusing one Paint and four Path objects
 * that are reset first. Any drawing error is logged rather than thrown.
 */
package upmc.tdc.ems.emsnavigator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import timber.log.Timber;

public class CameraFocusAreaView extends View
{
   /**
    * Shared by the fill pass and the stroke pass. It is reset at the top of every draw because the
    * previous draw left it in STROKE style, which would otherwise make the bands hollow outlines.
    */
   protected Paint paint = new Paint();
   /**
    * One path per corner. They are reset each draw because moveTo, lineTo and offset would
    * otherwise add to the previous frame's geometry.
    */
   protected Path[] paths = new Path[]{new Path(), new Path(), new Path(), new Path()};

   public CameraFocusAreaView(Context context)
   {
      super(context);
   }

   @Override
   protected void onDraw(Canvas canvas)
   {
      super.onDraw(canvas);

      try
      {
         float viewWidth = getWidth();
         float viewHeight = getHeight();

         if (viewWidth == 0 || viewHeight == 0)
            return;

         // Side bands are markerOffset wide. Top and bottom bands are markerWidth - 5 tall, and
         // each corner arm is markerWidth long.
         int markerOffset = 40;
         int markerWidth = 60;

         if ((viewWidth - markerWidth <= 0) || (viewHeight - markerWidth <= 0))
            return; // Invalid width

         paint.reset();
         paths[0].reset();
         paths[1].reset();
         paths[2].reset();
         paths[3].reset();

         paint.setColor(Color.DKGRAY);
         // setColor sets the alpha to fully opaque, so the alpha has to be lowered afterwards to
         // get roughly half transparency.
         paint.setAlpha(125);

         // Draw top rectangle
         canvas.drawRect(markerOffset,
            0,
            viewWidth - markerOffset,
            markerWidth - 5,
            paint);

         // Draw left rectangle
         canvas.drawRect(0,
            0,
            markerOffset,
            viewHeight,
            paint);

         // Draw right rectangle
         canvas.drawRect(viewWidth - markerOffset,
            0,
            viewWidth,
            viewHeight,
            paint);

         // Draw bottom rectangle
         canvas.drawRect(markerOffset,
            viewHeight - markerWidth + 5,
            viewWidth - markerOffset,
            viewHeight,
            paint);

         paint.setStyle(Paint.Style.STROKE);
         paint.setStrokeWidth(5f);
         paint.setARGB(255,16,144,207);
         paint.setAlpha(255);

         // Draw corner markers
         paths[0].moveTo(0f, markerWidth);
         paths[0].lineTo(0f, 0f);
         paths[0].lineTo(markerWidth, 0f);
         // Worked example with a 1080x1920 view: the top-left L runs (0,60)->(0,0)->(60,0). Offset
         // by (40,55), it becomes (40,115)->(40,55)->(100,55), hugging the inner edge of the top
         // band.
         paths[0].offset(markerOffset, markerWidth - 5);
         canvas.drawPath(paths[0], paint);

         paths[1].moveTo(0f, -markerWidth);
         paths[1].lineTo(0f, 0f);
         paths[1].lineTo(markerWidth, 0f);
         // For the same 1080x1920 view, the offset y is 1920 - 60 + 5 = 1865, the top edge of the
         // bottom band, so this arm points up from there.
         paths[1].offset(markerOffset, viewHeight - markerWidth + 5);
         canvas.drawPath(paths[1], paint);

         paths[2].moveTo(-markerWidth, 0f);
         paths[2].lineTo(0f, 0f);
         paths[2].lineTo(0f, markerWidth);
         paths[2].offset(viewWidth - markerOffset, markerWidth - 5);
         canvas.drawPath(paths[2], paint);

         paths[3].moveTo(0f, -markerWidth);
         paths[3].lineTo(0f, 0f);
         paths[3].lineTo(-markerWidth, 0);
         paths[3].offset(viewWidth - markerOffset, viewHeight - markerWidth + 5);
         canvas.drawPath(paths[3], paint);
      }
      catch (Exception ex)
      {
         Timber.e(ex);
      }
   }
}
