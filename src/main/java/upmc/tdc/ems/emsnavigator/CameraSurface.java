/*
 * Shows a live camera preview on a SurfaceView and configures the camera for JPEG capture. The
 * constructor sets an initial picture size and JPEG quality and registers itself for surface
 * callbacks. surfaceCreated attaches the preview; surfaceChanged stops it, picks preview and
 * picture sizes that fit the new surface, and restarts it. CameraHelper.getBestSize does all the
 * size picking. The owner releases the camera and calls clear() so later callbacks stop touching
 * it.
 */
package upmc.tdc.ems.emsnavigator;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

import timber.log.Timber;

public class CameraSurface extends SurfaceView implements SurfaceHolder.Callback
{
   private Camera mCamera;
   private SurfaceHolder mHolder;
   public static final int DEFAULT_JPEG_COMPRESSION = 95;
   public static final int SECONDARY_JPEG_COMPRESSION = 90;
   /**
    * This value is passed to setJpegQuality, so it is a quality value. lowerCompression decrements
    * it by one per call, and because it is static the lowered value carries into later instances'
    * constructors.
    */
   private static int mCompressionLevel = DEFAULT_JPEG_COMPRESSION;

   private static final int OPTIMAL_WIDTH = 1280;
   private static final int OPTIMAL_HEIGHT = 960;

   @SuppressWarnings("deprecation")
   public CameraSurface(Context context, Camera camera)
   {
      super(context);

      this.mCamera = camera;

      Camera.Parameters params = camera.getParameters();
      // Picks the largest supported picture size that fits within 1280x960. If none fits, the
      // camera's current picture size is left unchanged.
      Camera.Size picSize = CameraHelper.getBestSize(params.getSupportedPictureSizes(), OPTIMAL_WIDTH, OPTIMAL_HEIGHT);

      if (picSize != null)
      {
         params.setPictureSize(picSize.width, picSize.height);
         Timber.d("Picture size: " + picSize.width + ", " + picSize.height);
      }

      params.setPictureFormat(ImageFormat.JPEG);
      params.setJpegQuality(mCompressionLevel);
      mCamera.setParameters(params);

      try
      {
         // Install a SurfaceHolder.Callback so we get notified when the
         // underlying surface is created and destroyed.
         mHolder = getHolder();
         mHolder.addCallback(this);

         // deprecated setting
         mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
      }
      catch (Exception ex)
      {
         Timber.e("Error initing Camera Surface: %s", ex.getMessage());
      }
   }

   @Override
   public void surfaceCreated(SurfaceHolder holder)
   {
      // mCamera is null once clear() has run, so callbacks that arrive after that do nothing.
      if (mCamera == null)
         return;

      // The Surface has been created, now tell the camera where to draw the preview.
      try
      {
         mCamera.setPreviewDisplay(holder);
         mCamera.startPreview();
      }
      catch (Exception ex)
      {
         // Error starting preview.
         Timber.e("Error setting camera preview: %s", ex.getMessage());
      }
   }

   @Override
   public void surfaceDestroyed(SurfaceHolder holder)
   {
      // empty. Take care of releasing the Camera preview in your activity.
   }

   /**
    * Drops the camera reference and unregisters from the holder. The camera object itself is not
    * released here.
    */
   public void clear()
   {
      mCamera = null;

      if (mHolder != null)
      {
         mHolder.removeCallback(this);
         mHolder = null;
      }
   }

   public void lowerCompression()
   {
      // Decremented even when no camera is attached, so the change still applies to the next
      // CameraSurface.
      mCompressionLevel--;

      if (mCamera == null)
         return;

      try
      {
         Camera.Parameters params = mCamera.getParameters();
         params.setJpegQuality(mCompressionLevel);
         mCamera.setParameters(params);
         Timber.d("compression lowered: %s", mCompressionLevel);
      }
      catch (Exception ex)
      {
         Timber.e("Error setting compression: %s", ex.getMessage());
      }
   }

   @Override
   public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
   {
      // If your preview can change or rotate, take care of those events here.
      // Make sure to stop the preview before resizing or reformatting it.

      if (mCamera == null || mHolder.getSurface() == null)
      {
         // preview surface does not exist
         return;
      }

      Camera.Parameters parameters = mCamera.getParameters();

      if (parameters == null)
         return;

      // stop preview before making changes
      try
      {
         // The preview is stopped before its size changes. A failure here is only logged, and the
         // reconfiguration continues.
         mCamera.stopPreview();
      }
      catch (Exception ex)
      {
         // ignore: tried to stop a non-existent preview
         Timber.w("Stopped a existing preview (ignore): %s", ex.getMessage());
      }

      try
      {
         List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
         // The preview is fitted to the surface size first, with 1280x960 as a fallback bound. If
         // neither gives a size, the method returns and leaves the preview stopped.
         Camera.Size prevSize = CameraHelper.getBestSize(previewSizes, w, h);

         if (prevSize == null)
         {
            prevSize = CameraHelper.getBestSize(previewSizes, OPTIMAL_WIDTH, OPTIMAL_HEIGHT);

            if (prevSize == null)
               return;
         }

         parameters.setPreviewSize(prevSize.width, prevSize.height);

         List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
         Camera.Size picSize;

         // A landscape surface caps the picture at 1280x960; otherwise the picture is capped at
         // the chosen preview size. For example, a 1920x1080 surface takes the 1280x960 branch.
         if (w > h)
         {
            picSize = CameraHelper.getBestSize(pictureSizes, OPTIMAL_WIDTH, OPTIMAL_HEIGHT);
         }
         else
         {
            picSize = CameraHelper.getBestSize(pictureSizes, prevSize.width, prevSize.height);
         }

         if (picSize != null)
         {
            parameters.setPictureSize(picSize.width, picSize.height);
            Timber.d("Picture size: " + picSize.width + ", " + picSize.height);
         }

         parameters.setPictureFormat(ImageFormat.JPEG);
         parameters.setJpegQuality(mCompressionLevel);

         Timber.d("Preview size: " + prevSize.width + ", " + prevSize.height);

         mCamera.setParameters(parameters);
         mCamera.setPreviewDisplay(mHolder);
         mCamera.startPreview();
      }
      catch (Exception ex)
      {
         Timber.e("Error starting camera preview: %s", ex.getMessage());
      }
   }

   public static class CameraHelper
   {
      /**
       * Returns the supported size with the largest area whose width and height both fit within
       * the bounds; on equal area the earlier entry wins. A null list, a zero bound or no fitting
       * size gives null, and an exception mid-loop returns the best size found so far. Example
       * with bounds 1280x960 and sizes 1920x1080, 1280x720 and 1024x768: 1920x1080 is too wide,
       * and 1280x720 (921600) beats 1024x768 (786432).
       */
      public static Camera.Size getBestSize(List<Camera.Size> sizes, int width, int height)
      {
         Camera.Size bestSize = null;

         if (sizes == null || width == 0 || height == 0)
            return null;

         try
         {
            for (Camera.Size size : sizes)
            {
               if ((size.width <= width) && (size.height <= height))
               {
                  if (bestSize != null)
                  {
                     int bestArea = bestSize.width * bestSize.height;

                     if ((size.width * size.height) > bestArea)
                     {
                        bestSize = size;
                     }
                  }
                  else
                  {
                     bestSize = size;
                  }
               }
            }
         }
         catch (Exception ex)
         {
            Timber.e("Error getting best preview size: %s", ex.getMessage());
         }

         return bestSize;
      }
   }
}
