/*
 * Describes the device's cameras to native code as one packed int and opens one camera with a
 * running preview. getCameraInfo must run first, because it sets nCameras, the bound that
 * internalActivateCamera checks an index against. activateCamera creates a single shared instance,
 * which is also the preview-frame receiver. The opened camera and its parameters live in the
 * static fields activeCam and params, and each activation releases the previous camera before
 * opening another.
 */
package com.cs;

import android.hardware.Camera;
import android.view.SurfaceView;

import java.util.List;

public class CSCamera implements Camera.PreviewCallback
{
  public static int nCameras = 0;
  public static Camera activeCam = null;
  public static Camera.Parameters params = null;
  private static CSCamera instance = null;

  private static native void nativeInit();

  static
    {
      // Runs once, when the class is first loaded, before any camera method can be called.
      nativeInit();
    }
  
  public static int getCameraInfo()
  {
    int camInfo = 0;
    
    nCameras = Camera.getNumberOfCameras();

    if (nCameras > 0)
      {
        Camera.CameraInfo info = new Camera.CameraInfo();

        // Four cameras at one byte each fill the int, so any further cameras are ignored.
        if (nCameras > 4)
          nCameras = 4;

        // one byte per camera, camera 0 ends up in the lowest byte
        for (int cam = nCameras-1; cam >= 0; cam--)
          {
            camInfo = camInfo << 8;
            
            Camera.getCameraInfo(cam, info);

            // Each camera byte is 0x40, plus 0x10 for back-facing or 0x20 otherwise, plus an
            // orientation code. Example: camera 0 back-facing at 90 is 0x52, camera 1 front-facing
            // at 270 is 0x64, so the result is 0x6452.
            camInfo |= 0x40;
            if ( info.facing == Camera.CameraInfo.CAMERA_FACING_BACK )
              camInfo |= 0x10;
            else
              camInfo |= 0x20;

            // Orientations of 0, 90, 180 and 270 map to codes 1 to 4, and any other value leaves
            // the low nibble at 0.
            switch (info.orientation)
              {
              case 0:
                camInfo |= 1;
                break;
              case 90:
                camInfo |= 2;
                break;
              case 180:
                camInfo |= 3;
                break;
              case 270:
                camInfo |= 4;
                break;
              }

          }
      }

    if ((camInfo & 0x80) == 0x80)
      activateCamera( 0 );
    
    CSBaseActivity.LogInfo("Camera Flags = "+Integer.toHexString(camInfo));

    return camInfo;
  }

  public static int activateCamera(int flags)
  {
    if ( instance == null )
      {
        instance = new CSCamera();
      }

    return instance.internalActivateCamera(flags);
  }

  public int internalActivateCamera(int action)
  {
    // Stays -1 when no camera ends up open.
    int retval = -1;

    if (activeCam != null)
      {
        try
          {
            activeCam.release();
          }
        catch ( Exception e )
          {
            CSBaseActivity.LogInfo("Camera.close() failed: " + e.getMessage());
          }
        activeCam = null;
        params = null;
      }

    // Any index outside 0..nCameras-1, such as -1, only closes the current camera and returns -1.
    if ( action >= 0 && action < nCameras )
      {
        try
          {
            activeCam = Camera.open(action);
          }
        catch ( Exception e )
          {
            CSBaseActivity.LogInfo("Camera.open failed: " + e.getMessage());
            activeCam = null;
          }
      }

    if (activeCam != null)
      {
        retval = 0;

        // The view is created here only to supply a holder for setPreviewDisplay.
        SurfaceView dummy = new SurfaceView( CSBaseActivity.instance );

        params = activeCam.getParameters();

        List<Camera.Size> outSizes = params.getSupportedPictureSizes();

        Camera.Size currSize = params.getPictureSize();
        Camera.Size bestSize = currSize;

        // The aspect ratio is kept as height*100/width in integers, so 4:3 sizes all give 75.
        int aspect100 = 100 * currSize.height / currSize.width;

        // pick the smallest size of the same aspect ratio that is still at least 640
        for ( Camera.Size test : outSizes )
          {
            int testas100 = 100 * test.height / test.width;

            if ( testas100 == aspect100 )
              {
                // Example: from 3264x2448, the 4:3 size 1280x960 is taken because 960 is at least
                // 640 and below 2448. Then 640x480 replaces it because its width of 640 is below
                // 1280.
                if ( (test.height >= 640 && test.height < bestSize.height)
                     ||
                     (test.width >= 640 && test.width < bestSize.width) )
                  {
                    bestSize = test;
                  }
              }
          }

        if ( bestSize != currSize )
          {
            try
              {
                params.setPictureSize( bestSize.width, bestSize.height );
                params.setPreviewSize( bestSize.width, bestSize.height );
                activeCam.setParameters( params );
              }
            catch ( Exception e )
              {
                CSBaseActivity.LogInfo("Camera set picture size failed: " + e.getMessage());
              }
          }
                         
        try
          {
            activeCam.setPreviewDisplay( dummy.getHolder() );
          }
        catch ( Exception e )
          {
            CSBaseActivity.LogInfo("Camera set preview display failed: " + e.getMessage() );
            e.printStackTrace();
          }

        activeCam.setPreviewCallback( this );
        activeCam.startPreview();
      }

    return retval;
  }

  public void onPreviewFrame(byte[] data, Camera camera)
  {
    CSBaseActivity.LogInfo("Got Frame!");
  }
  
}
