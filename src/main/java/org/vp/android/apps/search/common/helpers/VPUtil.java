/*
 * Helpers for a listing-search screen, grouped in one stateless class: compact price labels,
 * locale-aware number parsing, lookups in list-view data built from nested maps, dp-to-pixel and
 * resource-id conversion, and map bounds and distance math. The most involved part,
 * grabPostBackArgumentsFromSections, walks every section's CELLS and each cell's KEYS map to build
 * the request arguments. It then lets caller-supplied values override what it built. The last two
 * methods render a View onto a bitmap, optionally scale it, and either return it or write it as a
 * PNG. Every method is static, and the only shared state is the log tag.
 */
package org.vp.android.apps.search.common.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.View;
import android.widget.ScrollView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * A utility class to help the library with generic operations.
 *
 */
public class VPUtil {
  /**
   * Log tag passed to every VPLog call in this class.
   */
  private static final String _TAG = VPUtil.class.getName();

  public static String SIFormat(int price, final int intDecimalPlaces) {
    final NumberFormat nf = NumberFormat.getInstance();

    nf.setGroupingUsed(false);
    nf.setMaximumFractionDigits(intDecimalPlaces);
    nf.setMinimumFractionDigits(intDecimalPlaces);

    final String siFormat;
    // Three bands: under 1000 the number is printed as is, under a million it is cut to whole
    // thousands, and otherwise it becomes millions with intDecimalPlaces fraction digits. For
    // example, 999 gives "999", 1500 gives "1k" because integer division truncates, and 2500000
    // with one place gives "2.5M".
    if (price >= 1000) {
      if (price < 1000000)
        siFormat = (price / 1000) + "k";
      else {
        // Floating-point division keeps the fraction; nf fixes the digit count and uses the
        // default locale's decimal separator.
        final double millions = price / 1000000.0;
        siFormat = nf.format(millions) + "M";
      }
    } else
      siFormat = "" + price;
    return siFormat;
  }

  public static String SIFormat(final String price) {
    // The string form always uses one decimal place for the millions band.
    return VPUtil.SIFormat(StringHelper.intValue(price), 1);
  }

  /**
   * Parses the given value as a number, returning 0 if it cannot be parsed.
   *
   */
  public static double formatThis(final Object o) {
    // The text is parsed in the default locale. NumberFormat.parse reads only the leading number,
    // so "12.5abc" yields 12.5 in a locale with '.' as decimal mark; any text with no leading
    // number falls to 0.
    final String s = StringHelper.strSafe(o);
    final NumberFormat nf = NumberFormat.getInstance();
    nf.setMaximumFractionDigits(6);
    nf.setMinimumFractionDigits(6);
    double doubleValue;
    try {
      doubleValue = nf.parse(s).doubleValue();
    } catch (final ParseException e) {
      VPLog.w(_TAG, "Could not parse " + s + ": " + e.toString());
      doubleValue = 0;
    }
    return doubleValue;
  }

  /**
   * This method traverses into given array list and checks the KEYS map of each cell for given key.
   * Once the key is found, it returns the index of that cell, or -1 if no cell has it.
   *
   */
  public static int indexOfCellKey(
      final ArrayList<HashMap<String, Object>> cellHolder,
      final String target) {
    VPLog.d(_TAG, "--- Start indexOfCellKey ---");
    // Returns the first matching index. A cell's KEYS entry must be a map, since it is cast before
    // the lookup.
    for (int i = 0; i < cellHolder.size(); i++) {
      final HashMap<String, Object> cell = cellHolder.get(i);
      if (cell.containsKey("KEYS")) {
        final HashMap<String, Object> keys = (HashMap<String, Object>) cell
            .get("KEYS");
        if (keys.containsKey(target))
          return i;
      }
    }
    return -1;
  }

  /**
   * This method finds the section number and row number of a cell values.
   *
   */
  public static int[] indexOfCellValues(
      final HashMap<String, Object> cellValue,
      final ArrayList<HashMap<String, Object>> listviewSections) {
    int sectionNum = 0;
    for (final HashMap<String, Object> sectionMap : listviewSections) {
      final ArrayList<HashMap<String, Object>> cells = (ArrayList<HashMap<String, Object>>) HashMapHelper
          .getArrayList(sectionMap, "CELLS");
      // Empty sections are skipped for the row scan but still advance sectionNum, so section
      // numbers match positions in listviewSections.
      if (cells.size() > 0) {
        int rowNum = 0;
        for (final HashMap<String, Object> cell : cells) {
          // Maps are compared by content through equals, so an equal copy of a cell is also found.
          // The result is zero-based {section, row}, or null when no section holds the cell.
          if (cellValue.equals(cell)) {

            return new int[] { sectionNum, rowNum };
          }
          rowNum++;
        }
      }
      sectionNum++;
    }
    return null;
  }

  /**
   * This method iterates through the cellsToSearch and returns the index
   * of the cellToFind, or the list size if it is not found
   *
   * @param cellToFind
   * @param cellsToSearch
   */
  public static int indexOfCellInFlattenedCells(
      final HashMap<String, Object> cellToFind,
      final ArrayList<HashMap<String, Object>> cellsToSearch) {
    int i = 0;
    for (final HashMap<String, Object> cell : cellsToSearch) {

      // On no match the loop runs to the end, so a list of 3 cells returns 3. Callers must check
      // the result against the list size.
      if (cell.equals(cellToFind)) {
        break;
      }
      i++;
    }
    return i;
  }

  /**
   * This method converts device independent pixels to px.
   *
   */
  public static int dpToPx(final int dp, final Resources r) {
    // The float result is truncated by the int cast, so 10 dp at density 1.5 gives 15, and 1 dp at
    // 1.75 gives 1.
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
        r.getDisplayMetrics());
  }

  public static int dpToPx(final float dp, final Resources resources) {
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
        resources.getDisplayMetrics());
  }

  /**
   * Looks up a resource identifier in the package of the given context.
   * NOTE: Only the part of the name before the first . is used.
   *
   */
  public static int getIdentifierWithString(final Context ctx,
      final String value, final String resourceType) {
    String str = value;
    int index;
    // "icon.png" becomes "icon". getIdentifier returns 0 when no resource of that name and type
    // exists in the app's package.
    if (str.contains(".")) {
      index = str.indexOf(".");
      str = str.substring(0, index);
    }
    return ctx.getResources().getIdentifier(str,
        resourceType, ctx.getPackageName());
  }

  public static HashMap<String, Object> grabPostBackArgumentsFromSections(
      final ArrayList<HashMap<String, Object>> listviewSections,
      final HashMap<String, Object> passedInPostbackValues) {
    VPLog.d(_TAG, "--- Start grabPostBackArgumentsFromSections ---");
    final HashMap<String, Object> postBackValues = new HashMap<String, Object>();
    // One-to-many results are collected per KEYS key and only copied into postBackValues after all
    // cells are read. A list therefore replaces any plain value stored under the same key.
    final HashMap<String, ArrayList<HashMap<String, Object>>> postBackValuesLists = new HashMap<String, ArrayList<HashMap<String, Object>>>();

    // traverse cells to retrieve all data
    for (final HashMap<String, Object> section : listviewSections) {
      final ArrayList<HashMap<String, Object>> cells = (ArrayList<HashMap<String, Object>>) HashMapHelper
          .getArrayList(section, "CELLS");

      for (final HashMap<String, Object> cell : cells) {
        final HashMap<String, Object> postbackKeysForCell = (HashMap<String, Object>) HashMapHelper
            .getHashMap(cell, "KEYS");
        // In each cell's KEYS map, a String value names the cell field to send, while a map value
        // describes a one-to-many argument.
        if (postbackKeysForCell.size() > 0) {
          final Set<String> keySet = postbackKeysForCell.keySet();
          for (final String key : keySet) {
            final Object valuetmp = postbackKeysForCell.get(key);
            if (valuetmp instanceof HashMap<?, ?>) {
              // create blank array for retention
              if (!postBackValuesLists
                  .containsKey(key)) {
                postBackValuesLists
                    .put(
                        key,
                        new ArrayList<HashMap<String, Object>>());
              }

              final HashMap<String, Object> oneToManyPostbackMap = (HashMap<String, Object>) valuetmp;
              final Set<String> oneToManyKeySet = oneToManyPostbackMap
                  .keySet();
              final HashMap<String, Object> postbackOneToManyMap = new HashMap<String, Object>();
              boolean isStringMode = false;
              for (final String oneToManyKey : oneToManyKeySet) {
                final Object postbackKeyCandidate = oneToManyPostbackMap
                    .get(oneToManyKey);
                // In string mode, all valid string entries of this cell are gathered into one map.
                // That map is appended to the key's list once per cell after the loop.
                if (postbackKeyCandidate instanceof String) {
                  isStringMode = true;
                  final String postbackKey = (String) postbackKeyCandidate;
                  final String valueToSend = HashMapHelper
                      .getString(cell, postbackKey);
                  if (StringHelper.isStringValid(valueToSend)
                      && StringHelper
                          .isStringValid(oneToManyKey)) {
                    postbackOneToManyMap
                        .put(oneToManyKey, valueToSend);
                  }
                } else if (postbackKeyCandidate instanceof HashMap<?, ?>) {

                  // Here oneToManyKey names a list of row maps in the cell. Each row and each
                  // entry of postbackMap adds its own single-entry map. For instance, a row {a:1,
                  // b:2} with postbackMap {x:"a", y:"b"} appends {x:"1"} and {y:"2"} as separate
                  // elements, not one combined map.
                  final HashMap<String, Object> postbackMap = (HashMap<String, Object>) postbackKeyCandidate;
                  ArrayList<HashMap<String, Object>> valuesArrayofMaps = (ArrayList<HashMap<String, Object>>) HashMapHelper
                      .getArrayList(cell, oneToManyKey);
                  if (valuesArrayofMaps != null && valuesArrayofMaps.size() > 0) {
                    for (final HashMap<String, Object> row : valuesArrayofMaps) {
                      if (row != null
                          && row.size() > 0) {
                        final Set<String> oneToManyMapKeySet = postbackMap
                            .keySet();
                        for (final String oneToManyMapKey : oneToManyMapKeySet) {
                          final HashMap<String, Object> postbackOneToManyMap2 = new HashMap<String, Object>();
                          final Object postbackKeyCandidate2 = postbackMap
                              .get(oneToManyMapKey);
                          if (postbackKeyCandidate2 instanceof String) {
                            final String postbackKey = (String) postbackKeyCandidate2;
                            final String valueToSend = HashMapHelper
                                .getString(
                                    row,
                                    postbackKey);
                            if (StringHelper
                                .isStringValid(valueToSend)
                                && StringHelper
                                    .isStringValid(oneToManyMapKey)) {
                              postbackOneToManyMap2
                                  .put(
                                      oneToManyMapKey,
                                      valueToSend);
                              // Re-reading and re-putting the list keeps the same list object; the
                              // null check covers a key that was never registered.
                              ArrayList<HashMap<String, Object>> tmpArray = postBackValuesLists
                                  .get(key);
                              if (tmpArray == null) {
                                tmpArray = new ArrayList<HashMap<String, Object>>();
                              }
                              tmpArray
                                  .add(postbackOneToManyMap2);
                              postBackValuesLists
                                  .put(
                                      key,
                                      tmpArray);
                            }
                          } // end if

                        } // end for
                      }

                    }
                  }
                }
              }

              // The map is appended even if none of its entries passed the validity checks, in
              // which case an empty map is added.
              if (isStringMode) {
                ArrayList<HashMap<String, Object>> tmpArray = postBackValuesLists
                    .get(key);
                if (tmpArray == null) {
                  tmpArray = new ArrayList<HashMap<String, Object>>();
                }
                tmpArray.add(
                    postbackOneToManyMap);
                postBackValuesLists
                    .put(key, tmpArray);
              }
            } else {
              // The KEYS value is the name of the cell field whose text is sent under key.
              final String value = HashMapHelper.getString(
                      cell, StringHelper.strSafe(valuetmp));

              // Flag keys always get a value. With a field value of "Yes" the key gets "Y", and
              // with an empty or invalid value it gets "N". Other keys are sent only when both key
              // and value are valid.
              if (key.contains("FG_")) {
                if (StringHelper.isStringValid(value))
                  postBackValues.put(key, value.substring(0, 1));
                else
                  postBackValues.put(key, "N");
              } else if (StringHelper.isStringValid(value)
                  && StringHelper.isStringValid(key))
                postBackValues.put(key, value);
            }
          }
        }
      }
    }// end listview traverse
    final Set<String> keySet = postBackValuesLists.keySet();
    for (final String key : keySet) {
      postBackValues.put(key,
          HashMapHelper.getArrayList(postBackValuesLists,
              key));
    }
    // merge in the passed-in postback values
    if (passedInPostbackValues != null && passedInPostbackValues.size() > 0)
      postBackValues.putAll(passedInPostbackValues);
    VPLog.d(_TAG, "Postback values are " + postBackValues);
    return postBackValues;
  }

  public static String photoLetter(final int photoIndex) {
    // Indexes 0 to 25 map to "a" to "z"; from 26 on the label is "-" and the one-based number, so
    // 26 gives "-27".
    if (photoIndex < 26) {
      return Character.toString((char) (photoIndex + 'a'));
    } else {
      return "-" + (photoIndex + 1);
    }
  }

  /**
   * Generates a bounds object from the MAXX, MAXY, MINX and MINY app values
   * in {@link AppDefaults}
   *
   */
  public static LatLngBounds getDefaultBounds() {
    double maxx, maxy, minx, miny;
    // X values are longitudes and Y values latitudes. The app values are read again on every call,
    // so changes in AppDefaults show up at once.
    maxx = StringHelper.doubleValue(AppDefaults
        .getInstance().getAppValue("MAXX"));
    maxy = StringHelper.doubleValue(AppDefaults
        .getInstance().getAppValue("MAXY"));
    minx = StringHelper.doubleValue(AppDefaults
        .getInstance().getAppValue("MINX"));
    miny = StringHelper.doubleValue(AppDefaults
        .getInstance().getAppValue("MINY"));
    // LatLngBounds takes the southwest corner first, which is (MINY, MINX), then the northeast
    // corner, (MAXY, MAXX).
    return new LatLngBounds(new LatLng(miny,
        minx), new LatLng(maxy, maxx));
  }

  /**
   * Checks for and returns a value indicating if a given lat and lon value
   * are inside of the {@link VPUtil#getDefaultBounds()}
   *
   *
   * @return true if the lat and lon values are inside of
   *         the {@link VPUtil#getDefaultBounds()}
   */
  public static boolean isInsideDefaultEnvelope(final double lat,
      final double lon) {
    VPLog.d(_TAG, "--- Start isInsideDefaultEnvelope ---");
    VPLog.d(_TAG, "lat: " + lat + " lon: " + lon);
    boolean result = true;
    final LatLngBounds bounds = getDefaultBounds();
    final double maxx, maxy, minx, miny;
    maxx = bounds.northeast.longitude;
    maxy = bounds.northeast.latitude;
    minx = bounds.southwest.longitude;
    miny = bounds.southwest.latitude;

    // A plain min/max test with inclusive edges, so a point exactly on the boundary counts as
    // inside.
    if (lat < miny || lat > maxy || lon < minx || lon > maxx) {
      VPLog.d(_TAG, "isInsideDefaultEnvelope: false");
      result = false;
    } else {
      VPLog.d(_TAG, "isInsideDefaultEnvelope: true");
    }

    return result;
  }

  public static double caclRadiusMeters(final double centerLatDegrees,
      final double centerLonDegrees, final double boundingLatDegrees,
      final double boundingLonDegrees) {

    // The haversine formula on a sphere of mean Earth radius 6371 km, with the result scaled to
    // metres. Two points one degree of latitude apart on the same meridian give about 111195 m.
    final int earthRadiusKm = 6371;

    final double centerLat = Math.toRadians(centerLatDegrees);
    final double centerLon = Math.toRadians(centerLonDegrees);
    final double boundingLat = Math.toRadians(boundingLatDegrees);
    final double boundingLon = Math.toRadians(boundingLonDegrees);

    final double dLat = centerLat - boundingLat;
    final double dLon = centerLon - boundingLon;

    final double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(centerLat)
        * Math.cos(boundingLat) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
    // The central angle c is in radians; multiplying by the radius in km and by 1000 gives metres.
    final double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    return earthRadiusKm * c * 1000;
  }

  public static Bitmap bitmapFromView(final View view, final float scaleFactor) {

    int height = view.getHeight();
    // For a ScrollView, the first child's height is used so the whole scrollable content is drawn,
    // not just the visible part. The ScrollView must have at least one child.
    if (view instanceof ScrollView) {
      final ScrollView sv = (ScrollView) view;
      height = sv.getChildAt(0).getHeight();
    }

    final Bitmap bmp = Bitmap.createBitmap(view.getWidth(), height,
        Bitmap.Config.ARGB_8888);

    final Canvas canvas = new Canvas(bmp);
    // The bitmap starts transparent, so areas the view does not paint stay see-through.
    canvas.drawColor(Color.TRANSPARENT);
    view.draw(canvas);
    // Any factor above -1 scales the image, so -1 or less keeps full size. A factor of 0.5 turns a
    // 400x800 capture into 200x400. Both target sides use the same factor, so CENTER scales evenly
    // without cropping.
    if (scaleFactor > -1.0f) {

      // Resize Bitmap
      final Matrix m = new Matrix();
      m.setRectToRect(new RectF(0, 0, bmp.getWidth(), bmp.getHeight()),
          new RectF(0, 0, bmp.getWidth() * scaleFactor, bmp.getHeight()
              * scaleFactor), ScaleToFit.CENTER);
      // Filtering is enabled to smooth the scaled pixels, and the unscaled bmp is not returned in
      // this branch.
      return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m,
          true);
    }
    return bmp;
  }

  public static File writeViewToFile(final View view, final String directoryName,
      final String fileName, final float scaleFactor)
      throws FileNotFoundException {

    // A null view is reported as FileNotFoundException, the only checked exception this method
    // declares.
    if (view == null) {
      VPLog.w(_TAG, "Warn: view is null");
      throw new FileNotFoundException();
    }

    int height = view.getHeight();
    if (view instanceof ScrollView) {
      final ScrollView sv = (ScrollView) view;
      height = sv.getChildAt(0).getHeight();
    }
    Bitmap image = Bitmap.createBitmap(view.getWidth(), height,
        Bitmap.Config.ARGB_8888);
    final Canvas canvas = new Canvas(image);
    // A white fill, unlike bitmapFromView's transparent one, gives the saved PNG an opaque
    // background.
    canvas.drawColor(Color.WHITE);
    view.draw(canvas);
    final File outFile = new File(directoryName, fileName);
    // The file is opened before scaling and compressing, so it is created even if those steps
    // fail.
    final FileOutputStream fos = new FileOutputStream(outFile);
    if (scaleFactor > -1.0f) {

      // Resize Bitmap
      final Matrix m = new Matrix();
      m.setRectToRect(new RectF(0, 0, image.getWidth(), image.getHeight()),
          new RectF(0, 0, image.getWidth() * scaleFactor, image.getHeight()
              * scaleFactor), ScaleToFit.CENTER);
      image = Bitmap.createBitmap(image, 0, 0, image.getWidth(),
          image.getHeight(), m, true);

    }
    // PNG is lossless, so the quality argument of 100 has no effect.
    image.compress(Bitmap.CompressFormat.PNG, 100, fos);
    try {
      // A failure to close is only logged, and the File is still returned.
      fos.close();
    } catch (final IOException e) {
      VPLog.w(_TAG, "Could not close " + outFile + ": " + e.toString());
    }
    VPLog.d(_TAG, "File wrote to: " + directoryName + fileName);
    return outFile;
  }

}
