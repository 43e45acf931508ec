/*
 * Checks the collage template model against the built-in asset config and the polygon geometry the
 * slots use. builtIn parses one entry of the asset JSON array with Gson and marks it as built in.
 * The first test runs every entry through count, shape, size and cover checks and then round-trips
 * one through a Parcel. The other two tests trace triangles through hit tests, scaling and clipped
 * drawing.
 */
package cn.com.norvivel.buzz.photos.collage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Parcel;
import android.view.View;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import cn.com.norvivel.buzz.cinema.utils.FileUtil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Native graphics mode makes Canvas draw real pixels, which the getPixel asserts in the clipping
 * test read back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageTemplateTest {

    /**
     * Parses the template at the given index of the asset config; an index past the array's end
     * makes JSONArray.getString throw.
     */
    static CollageTemplate builtIn(int index) throws Exception {
        JSONArray array = FileUtil.readJsonArrayFromAssets(RuntimeEnvironment.getApplication(), "collage_templates/jigsawpuzzle_config.json");
        CollageTemplate template = new Gson().fromJson(array.getString(index), CollageTemplate.class);
        // Gson only fills fields from the JSON, so the built-in flag and the folder the entry's
        // files are resolved against are set by hand here.
        template.setBuiltIn(true);
        template.setDirPath("collage_templates");
        return template;
    }

    @Test
    public void builtInTemplatesParseWithFrameSizeAndSurviveParcel() throws Exception {
        JSONArray array = FileUtil.readJsonArrayFromAssets(RuntimeEnvironment.getApplication(), "collage_templates/jigsawpuzzle_config.json");
        for (int i = 0; i < array.length(); i++) {
            CollageTemplate template = builtIn(i);
            // The declared image count must match the number of slot entries, and the first slot
            // is read as a polygon.
            assertEquals(template.getImageCount(), template.getImageParams().size());
            assertEquals(Shape.Type.POLYGON, template.getImageParams().get(0).getType());
            Point size = template.getSizeOfTheTemplate(RuntimeEnvironment.getApplication());
            // Every built-in entry must give the same height-to-width ratio within 0.01, so all of
            // them share one frame aspect.
            assertEquals(1.1312399f, size.y / (float) size.x, 0.01f);
            assertNotNull(template.decodeCover(RuntimeEnvironment.getApplication()));
        }
        // The id is set before parcelling so that equals on the copy also covers it.
        CollageTemplate template = builtIn(2);
        template.setId(7);
        // Entry 2's first slot starts at (200,12) in frame pixels, the apex the collage tests use
        // to place their touches and pixel reads.
        assertEquals(new Point(200, 12), template.getImageParams().get(0).getPoints()[0]);

        Parcel parcel = Parcel.obtain();
        template.writeToParcel(parcel, 0);
        // The parcel must be rewound to 0 before reading, or createFromParcel would start after
        // the written data.
        parcel.setDataPosition(0);
        CollageTemplate copy = CollageTemplate.CREATOR.createFromParcel(parcel);
        assertEquals(template, copy);
        assertArrayEquals(template.getImageParams().get(0).getPoints(), copy.getImageParams().get(0).getPoints());
        assertTrue(copy.isBuiltIn());
        // The copy can still decode its image, so the built-in flag and folder path both survived
        // the parcel.
        assertNotNull(copy.decodeImage(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void polygonContainsAndScales() {
        // The x values run from 10 to 210, which gives the border width of 200.
        Polygon triangle = new Polygon(new Point[]{new Point(110, 20), new Point(210, 220), new Point(10, 220)});
        assertEquals(200, triangle.getBorderRect().width());
        // The asserts fit the triangle moved so its border starts at the origin:
        // (100,0),(200,200),(0,200). (100,150) lies inside, (5,5) lies above the left edge, and
        // (195,100) lies right of the right edge, which is at x=150 when y=100.
        Shape at00 = triangle.convertCoordinatesTo00();
        assertTrue(at00.containInBorder(new PointF(100, 150)));
        assertFalse(at00.containInBorder(new PointF(5, 5)));
        assertFalse(at00.containInBorder(new PointF(195, 100)));
        // Halving both axes halves the border width from 200 to 100.
        assertEquals(100, at00.scale(0.5f, 0.5f).getBorderRect().width());
    }

    @Test
    public void slotViewIsClippedToItsPolygon() {
        // The triangle is given in 100 px units and the view is laid out at 200x200, so the clip
        // shape becomes (100,0),(200,200),(0,200).
        Polygon triangle = new Polygon(new Point[]{new Point(50, 0), new Point(100, 100), new Point(0, 100)});
        CustomShapeOperaleImageView view = new CustomShapeOperaleImageView(RuntimeEnvironment.getApplication(), triangle);
        Bitmap red = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        view.setImageBitmap(red);
        // Measure and layout must run before draw so the view has the size its clip path is scaled
        // to.
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 200);
        Bitmap out = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(out));
        // the 100x100 photo sits at the top left; the triangle spans the 200x200 view
        assertEquals(Color.RED, out.getPixel(70, 90));
        // (10,10) and (40,40) both lie left of the left edge, which is at x=95 and x=80 at those
        // heights, so nothing is drawn there and the pixel stays fully transparent.
        assertEquals(0, out.getPixel(10, 10));
        assertEquals(0, out.getPixel(40, 40));
    }
}
