/*
 * Reads the HEADER section of a DXF file group by group until ENDSEC. A group with code 9 names
 * the current header variable, and the following value groups are applied to that variable until
 * the next code 9. Only the version, code page, drawing extents and insertion base are kept.
 * LTSCALE, PDSIZE, FILLMODE and PDMODE values are read and dropped. Field initializers are the
 * values kept when the file omits a variable.
 */
package com.mirivia.dxf;

import com.beldenex.mathEx.RealPoint;

public class DxfHeader extends DxfSection {
    String  acadVersion  = "AC1009";
    int     measurement  = 1;
    String  codePage     = "DOS437";
    /** Group code written before the version. */
    int     acadVerGroupCode = 1;
    /** Index of codePage as DxfFile.getCodePage resolves it; -1 until then. */
    int     codePageIndex = -1;

    RealPoint  extMax       = new RealPoint();
    RealPoint  extMin       = new RealPoint();
    RealPoint  insBase      = new RealPoint();
    /**
     * Name from the last code 9 group; it is empty before the first one, so value groups that come
     * earlier match no variable and are skipped.
     */
    private String  currentVariable = "";
    int     linearPrecision = 2;
    @Override
    public final void readSection(final DxfGroups groups)
    throws DxfException {
        while (true) {
            groups.readGroup();
            switch (groups.groupCode) {
                case 0:
                    if ("ENDSEC".equals(groups.getStringValue()))
                        return;
                    // A code 0 group other than ENDSEC means a new object started before the
                    // section was closed; the reader's line number is passed as the message
                    // argument.
                    throw new DxfException("err!InHeader",
                                         new String[]{String.valueOf(groups.getLineNumber())});
                case 1:
                    if (currentVariable.equals("$ACADVER"))
                        acadVersion = groups.getStringValue();
                    break;
                case 3:
                    if (currentVariable.equals("$DWGCODEPAGE"))
                        codePage = groups.getStringValue();
                    break;
                case 9:
                    currentVariable = groups.getStringValue();
                    break;
                case 10:
                    // Point variables arrive as code 10 for x and code 20 for y: "9 $EXTMAX", "10
                    // 100.0", "20 50.0" sets extMax to (100, 50).
                    switch (currentVariable) {
                        case "$EXTMAX":
                            extMax.x = groups.getDoubleValue();
                            break;
                        case "$EXTMIN":
                            extMin.x = groups.getDoubleValue();
                            break;
                        case "$INSBASE":
                            insBase.x = groups.getDoubleValue();
                            break;
                    }
                    break;
                case 20:
                    switch (currentVariable) {
                        case "$EXTMAX":
                            extMax.y = groups.getDoubleValue();
                            break;
                        case "$EXTMIN":
                            extMin.y = groups.getDoubleValue();
                            break;
                        case "$INSBASE":
                            insBase.y = groups.getDoubleValue();
                            break;
                    }
                    break;
                case 40:
                    switch (currentVariable) {
                        case "$LTSCALE":
                            // Value is consumed from the group but not stored anywhere.
                            groups.getDoubleValue();
                            break;
                        case "$PDSIZE":
                            groups.getDoubleValue();
                            break;
                    }
                    break;
                case 70:
                    switch (currentVariable) {
                        case "$FILLMODE":
                            // As with the code 40 cases, the integer is read and discarded.
                            groups.getIntValue();
                            break;
                        case "$PDMODE":
                            groups.getIntValue();
                            break;
                    }
                    break;
            }
        }
    }
}
