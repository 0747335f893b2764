/*
 * Converts a PDFBox COS value into plain Java objects. Integers, floats, booleans, names and
 * strings become their Java counterparts, while arrays become Object arrays and dictionaries
 * become maps keyed by name, both converted recursively. Matching uses the exact class, so
 * subclasses of these types fall through to the string form.
 */
package com.wellaza.text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSBoolean;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNull;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSString;

class CosValueConverter {
    
    public static Object toJavaObject(COSBase cosvalue) {
        // A missing value (null) converts like COSNull.
        Class<? extends COSBase> cosClass = cosvalue == null ? COSNull.class : cosvalue.getClass();
        
        // simple fixed-to-fixed mappings:
        
        if (cosClass == COSInteger.class) {
            return ((COSInteger) cosvalue).intValue();
        }
        
        if (cosClass == COSFloat.class) {
            return ((COSFloat) cosvalue).floatValue();
        }
        
        if (cosClass == COSBoolean.class) {
            return ((COSBoolean) cosvalue).getValue();
        }
        
        if (cosClass == COSName.class) {
            return ((COSName) cosvalue).getName();
        }
        
        if (cosClass == COSNull.class) {
            // A null result shows up as a null entry inside converted arrays and maps.
            return null;
        }
        
        if (cosClass == COSString.class) {
            return ((COSString) cosvalue).getString();
        }

        // special cases:
        
        if (cosClass == COSArray.class) {
            List<Object> members = new ArrayList<Object>();
            Iterator<COSBase> iter = ((COSArray) cosvalue).iterator();
            while (iter.hasNext()) {
                COSBase member = iter.next();
                Object javamember = toJavaObject(member);
                members.add(javamember);
            }
            // Members are converted one by one in array order, so [1 2.5 /A] becomes {1, 2.5f,
            // "A"}.
            return members.toArray();
        }
        
        if (cosClass == COSDictionary.class) {
            Map<String, Object> members = new HashMap<String, Object>();
            // Keys lose their COSName wrapper, so /Type becomes the key "Type"; the HashMap does
            // not keep the dictionary's key order.
            for (Map.Entry<COSName, COSBase> entry : ((COSDictionary) cosvalue).entrySet()) {
                // References are not followed, as in arrays, so a dictionary referring back to a
                // parent ends there.
                members.put(entry.getKey().getName(), toJavaObject(entry.getValue()));
            }
            return members;
        }
        
        // final fallback types:
        // - COSObject: an unresolved reference, returned in its string form
        // - anything else (e.g. COSStream): returned in its string form

        if (cosClass == COSObject.class) {
            return cosvalue.toString();
        }
        
        // A COSStream, or a subclass of any type handled above, ends up here and is returned as
        // its toString text rather than read.
        return cosvalue.toString();
    }

}
