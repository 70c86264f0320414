/*
 * Runs one of two background downloads for a GifMetadata, picked by mode. Mode 0 fetches the image
 * at localPath over HTTP, passes it through scaleBitmap with 360 and stores it in cachedBitmap,
 * then removes sourceId from loadingPreviews and calls postInvalidate. Any other mode reuses or
 * downloads the file at sourceUrl into gif_cache under the app's files directory, then removes
 * sourceId from loadingUris and posts an l_2 with mode 8 carrying the path, or null, and the
 * metadata. Any Exception is swallowed, so the bookkeeping still runs; other Throwables disconnect
 * and are rethrown without it.
 */
package app.editor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ImageLoadTask implements Runnable{
    public final int mode;
    public final TimelineView view;
    public final GifMetadata request;

    public ImageLoadTask(TimelineView editorView, GifMetadata gifMetadata, int mode) {
        this.mode = mode;
        view = editorView;
        request = gifMetadata;
    }

    @Override
    public final void run() {
        switch ( this.mode ) {
            case 0: {
                TimelineView imageView = this.view;
                GifMetadata request = this.request;
                TimelineView.lowerThreadPriority();
                Bitmap bitmap = null;
                HttpURLConnection httpURLConnection = null;
                try {
                    // localPath is opened as a URL, so a string that is not a valid URL throws
                    // MalformedURLException, which is ignored and leaves cachedBitmap unchanged.
                    httpURLConnection = (HttpURLConnection) new URL( request.localPath ).openConnection();
                    // Waits up to 7 s to connect and 10 s between reads; a timeout throws and is
                    // ignored the same way.
                    httpURLConnection.setConnectTimeout( 7000 );
                    httpURLConnection.setReadTimeout( 10000 );
                    httpURLConnection.setRequestProperty( "User-Agent", "Movora/1.0 Android" );
                    InputStream inputStream = httpURLConnection.getInputStream();
                    Bitmap decoded;
                    try {
                        // decodeStream returns null for data it cannot decode.
                        decoded = TimelineView.scaleBitmap( 360, BitmapFactory.decodeStream( inputStream ) );
                    } catch ( Throwable error ) {
                        if ( inputStream != null ) {
                            try {
                                inputStream.close();
                            } catch ( Throwable closeError ) {
                                error.addSuppressed( closeError );
                            }
                        }
                        throw error;
                    }
                    if ( inputStream != null ) {
                        inputStream.close();
                    }
                    bitmap = decoded;
                } catch ( Exception ignored ) {
                } catch ( Throwable error ) {
                    // Throwables that are not Exceptions still disconnect, but they skip the
                    // bookkeeping below and propagate out of run.
                    if ( httpURLConnection != null ) {
                        httpURLConnection.disconnect();
                    }
                    throw error;
                }
                if ( httpURLConnection != null ) {
                    httpURLConnection.disconnect();
                }
                // A failed load keeps any earlier cachedBitmap instead of clearing it.
                if ( bitmap != null ) {
                    request.cachedBitmap = bitmap;
                }
                // sourceId leaves loadingPreviews after a success and after any Exception.
                synchronized ( imageView.loadingPreviews ) {
                    imageView.loadingPreviews.remove( request.sourceId );
                }
                // postInvalidate may be called off the UI thread, unlike invalidate.
                imageView.postInvalidate();
                return;
            }
            default: {
                TimelineView imageView = this.view;
                GifMetadata gifMetadata = this.request;
                TimelineView.lowerThreadPriority();
                String path = null;
                HttpURLConnection httpURLConnection = null;
                try {
                    // If the directory neither exists nor can be created, path stays null and only
                    // the bookkeeping runs.
                    File file = new File( imageView.getContext().getFilesDir(), "gif_cache" );
                    if ( file.exists() || file.mkdirs() ) {
                        // The name is toFileSlug of sourceId and title joined by an underscore, so
                        // the same pair always maps to the same file.
                        File file2 = new File( file, "gif_" + TimelineView.toFileSlug( gifMetadata.sourceId + "_" + gifMetadata.title ) + ".gif" );
                        // A file of 512 bytes or less counts as missing and is downloaded again
                        // over itself.
                        if ( file2.exists() && file2.length() > 512 ) {
                            path = file2.getAbsolutePath();
                        } else {
                            httpURLConnection = (HttpURLConnection) new URL( gifMetadata.sourceUrl ).openConnection();
                            // Allows 8 s to connect and 18 s per read, longer than mode 0.
                            httpURLConnection.setConnectTimeout( 8000 );
                            httpURLConnection.setReadTimeout( 18000 );
                            httpURLConnection.setRequestProperty( "User-Agent", "Movora/1.0 Android" );
                            InputStream inputStream2 = httpURLConnection.getInputStream();
                            try {
                                FileOutputStream fileOutputStream = new FileOutputStream( file2 );
                                try {
                                    byte[] buffer = new byte[ 8192 ];
                                    long total = 0;
                                    // Copying stops once more than 18 MiB have been written,
                                    // and the cut-off file is deleted so it yields no path.
                                    while ( true ) {
                                        int read = inputStream2.read( buffer );
                                        if ( read < 0 ) {
                                            break;
                                        }
                                        fileOutputStream.write( buffer, 0, read );
                                        total += read;
                                        // 18874368 is 18 × 1024 × 1024. The check runs after each
                                        // write. Anything after that point is never read.
                                        if ( total <= 18874368 ) {
                                        } else {
                                            file2.delete();
                                            break;
                                        }
                                    }
                                } catch ( Throwable error ) {
                                    try {
                                        fileOutputStream.close();
                                    } catch ( Throwable closeError ) {
                                        error.addSuppressed( closeError );
                                    }
                                    // A download cut off mid-stream leaves no partial file behind.
                                    file2.delete();
                                    throw error;
                                }
                                fileOutputStream.close();
                            } catch ( Throwable error ) {
                                if ( inputStream2 != null ) {
                                    try {
                                        inputStream2.close();
                                    } catch ( Throwable closeError ) {
                                        error.addSuppressed( closeError );
                                    }
                                }
                                throw error;
                            }
                            inputStream2.close();
                            // This is the same 512-byte threshold as the cache check, so a file
                            // kept here is reused by the next request for the same pair.
                            if ( file2.length() > 512 ) {
                                path = file2.getAbsolutePath();
                            }
                        }
                    }
                } catch ( Exception ignored ) {
                } catch ( Throwable error ) {
                    if ( httpURLConnection != null ) {
                        httpURLConnection.disconnect();
                    }
                    throw error;
                }
                if ( httpURLConnection != null ) {
                    httpURLConnection.disconnect();
                }
                synchronized ( imageView.loadingUris ) {
                    imageView.loadingUris.remove( gifMetadata.sourceId );
                }
                // The posted path is null after any failure, and the l_2 receives it either way.
                imageView.post( new androidx.emoji2.text.l_2( 8, imageView, path, gifMetadata ));
                return;
            }
        }
    }
}
