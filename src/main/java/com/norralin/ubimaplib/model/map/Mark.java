/*
 * Describes a point marker on a map: an id, picture file name, center point and numeric type code;
 * it is always created clickable. The type code is turned into a display name through a
 * locale-dependent lookup, Chinese when the default locale's language is Chinese and English
 * otherwise. getIcon decodes the picture from the resource directory on each call. Equality checks
 * id, center, picture name and type, while the hash uses the id alone.
 */
package com.norralin.ubimaplib.model.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;

import com.norralin.ubimaplib.MapConfig;
import com.norralin.ubimaplib.internal.Preconditions;

import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public final class Mark extends MapModel {

    private final String picName;

    private final int type;

    private final PointF center;

    public Mark(long id, String picName,
                PointF centerPoint, int type) {
        // Marks are constructed clickable regardless of type; unlike Area, no constructor argument
        // changes that.
        super(id, true);
        this.picName = picName;
        this.center = Preconditions.checkNotNull(centerPoint);
        this.type = type;
    }

    /**
     * The path is the resource directory concatenated with picName, and the file is decoded anew
     * each time; BitmapFactory gives null when it cannot decode it.
     */
    public Bitmap getIcon() {
        return BitmapFactory.decodeFile(MapConfig.getResDir() + picName);
    }

    public String getPicName() {
        return this.picName;
    }

    /**
     * Resolved with the default locale at call time, so changing the locale changes the returned
     * name.
     */
    public String getTypeName() {
        return typeName(type);
    }

    public PointF center() {
        return center;
    }

    @Override
    public String toString() {
        return String.format("mark=[id=%d, center=(%f, %f), pic=%s, type=%d]",
                id, center.x, center.y, picName, type);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Mark) {
            Mark mark = (Mark) o;
            // The floor (areaBelong) and clickability are not compared, so marks on different
            // floors with the same other fields are equal; picName is dereferenced on this mark.
            return mark.id == id && mark.center.equals(center) &&
                    mark.picName.equals(picName) && mark.type == type;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Equal marks have the same id.
        return Long.hashCode(id);
    }

    /**
     * Only the language part of the locale is checked, so any Chinese region uses the Chinese
     * table; a null locale falls to the English table. Both tables cover codes 1 through 17, and
     * every other code, including 0 and negatives, gets the default entry, e.g. type 18 gives
     * Other in English.
     */
    private static String typeName(int type, Locale locale) {
        String typeName = null;
        if (locale != null && Locale.CHINESE.getLanguage().equals(locale.getLanguage())) {
            switch (type) {
                case 1:
                    typeName = "ATM取款机";
                    break;
                case 2:
                    typeName = "母婴室";
                    break;
                case 3:
                    typeName = "收银台";
                    break;
                case 4:
                    typeName = "残障人士专用厕所";
                    break;
                case 5:
                    typeName = "门";
                    break;
                case 6:
                    typeName = "入口";
                    break;
                case 7:
                    typeName = "出口";
                    break;
                case 8:
                    typeName = "货物";
                    break;
                case 9:
                    typeName = "楼梯";
                    break;
                case 10:
                    typeName = "电梯";
                    break;
                case 11:
                    typeName = "男士卫生间";
                    break;
                case 12:
                    typeName = "女士卫生间";
                    break;
                case 13:
                    typeName = "厕所";
                    break;
                case 14:
                    typeName = "休息区";
                    break;
                case 15:
                    typeName = "服务";
                    break;
                case 16:
                    typeName = "楼梯间";
                    break;
                case 17:
                    typeName = "自动售货机";
                    break;
                default:
                    typeName = "其他";
                    break;
            }
        } else {
            // English labels in the same code order as the Chinese table above.
            switch (type) {
                case 1:
                    typeName = "ATM";
                    break;
                case 2:
                    typeName = "Baby";
                    break;
                case 3:
                    typeName = "Cashier";
                    break;
                case 4:
                    typeName = "Disable Toilet";
                    break;
                case 5:
                    typeName = "Door";
                    break;
                case 6:
                    typeName = "Entrance";
                    break;
                case 7:
                    typeName = "Exit";
                    break;
                case 8:
                    typeName = "Goods";
                    break;
                case 9:
                    typeName = "Ladder";
                    break;
                case 10:
                    typeName = "Lift";
                    break;
                case 11:
                    typeName = "Man's Rest Room";
                    break;
                case 12:
                    typeName = "Woman's Rest Room";
                    break;
                case 13:
                    typeName = "RestRoom";
                    break;
                case 14:
                    typeName = "Resting Area";
                    break;
                case 15:
                    typeName = "Service";
                    break;
                case 16:
                    typeName = "Stairwell";
                    break;
                case 17:
                    typeName = "Vending Machine";
                    break;
                default:
                    typeName = "Other";
                    break;
            }
        }
        return typeName;
    }

    /**
     * Overload used by getTypeName; Locale.getDefault() is never null, so the Chinese language
     * check alone decides the table.
     */
    private static String typeName(int type) {
        return typeName(type, Locale.getDefault());
    }
}
