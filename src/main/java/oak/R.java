package oak;

public final class R {
	public static final class attr {
		/** Font resource name.
         */
        public static final int oakFont=0x7f01002a;
        /** 0xrrggbb colors to apply to the string; only for BeastTextView,
         * used to apply a linear gradient to the text.
	     */
        public static final int oakColors=0x7f010060;
        /** floats from 0 to 1 as -> 0 is the start pixel, 1 is the end; only for BeastTextView.
         */
        public static final int oakPositions=0x7f010061;
        /** Int from 0 to 360 used to control the angle of BeastTextView gradient
         */
        public static final int oakAngle=0x7f010062;
        /** Cancel drawable of EditText.
         */
        public static final int oakCancelDrawable=0x7f010063;
        /** Default fill color for MaskedImageView;
         */
        public static final int oakFillColor=0x7f01006f;
        /** Default glare color for MaskedImageView;
         */
        public static final int oakGlareColor=0x7f010070;
        /** Default mask shape for MaskedImageView.
	     */
        public static final int oakMask=0x7f010071;
        /** Default overlay color for MaskedImageView;
         */
        public static final int oakOverlay=0x7f010072;
        /** SpreadsheetView Data cell background drawable.
         */
        public static final int dataCellDrawable=0x7f01009c;
        /** SpreadsheetView Data cell drawable when selected.
         */
        public static final int dataCellSelectedDrawable=0x7f01009d;
        /** Sticky Column cell background drawable.
         */
        public static final int stickyColumnCellDrawable=0x7f01009e;
        /** SpreadsheetView Sticky Column cell drawable when selected.
         */
        public static final int stickyColumnCellSelectedDrawable=0x7f01009f;
        /** Sticky Header cell background drawable.
         */
        public static final int stickyHeaderCellDrawable=0x7f0100a0;
        /** SpreadsheetView Sticky Header cell drawable when selected.
         */
        public static final int stickyHeaderCellSelectedDrawable=0x7f0100a1;
        /** Sticky Footer cell background drawable.
         */
        public static final int stickyFooterCellDrawable=0x7f0100a2;
        /** SpreadsheetView Sticky Footer cell drawable when selected.
         */
        public static final int stickyFooterCellSelectedDrawable=0x7f0100a3;
        /** Drawable for the cell in the upper left corner.
         */
        public static final int leftHeaderCornerCellDrawable=0x7f0100a4;
        /** Drawable for the selected cell in the upper left corner.
         */
        public static final int leftHeaderCornerCellSelectedDrawable=0x7f0100a5;
        public static final int leftFooterCornerCellDrawable=0x7f0100a6;
        public static final int leftFooterCornerCellSelectedDrawable=0x7f0100a7;
        /** Text color for all cells.
         */
        public static final int cellTextColor=0x7f0100a8;
        /** Text color for all selected cells.
         */
        public static final int cellSelectedTextColor=0x7f0100a9;
        /** Text color for data cells (scrollable in both directions).
         */
        public static final int dataCellTextColor=0x7f0100aa;
        /** Text color for selected data cells (scrollable in both directions).
         */
        public static final int dataCellSelectedTextColor=0x7f0100ab;
        /** Text color for sticky columns.
         */
        public static final int stickyColumnCellTextColor=0x7f0100ac;
        /** Text color for selected sticky columns.
         */
        public static final int stickyColumnCellSelectedTextColor=0x7f0100ad;
        /** Text color for sticky header cells.
         */
        public static final int stickyHeaderCellTextColor=0x7f0100ae;
        /** Text color for selected sticky header cells.
         */
        public static final int stickyHeaderCellSelectedTextColor=0x7f0100af;
        /** Text color for sticky footer cells.
         */
        public static final int stickyFooterCellTextColor=0x7f0100b0;
        /** Text color for selected sticky footer cells.
         */
        public static final int stickyFooterCellSelectedTextColor=0x7f0100b1;
        /** The Spreadsheet's cell text size.
         */
        public static final int cellTextSize=0x7f0100b2;
        /** Font resource name.
         */
        public static final int cellFont=0x7f0100b3;
        /** Vertical dividing line width.
         */
        public static final int verticalDividingLineWidth=0x7f0100b4;
        /** Vertical dividing line color.
         */
        public static final int verticalDividingLineColor=0x7f0100b5;
        /** Horizontal dividing line width.
         */
        public static final int horizontalDividingLineWidth=0x7f0100b6;
        /** Horizontal dividing line color.
         */
        public static final int horizontalDividingLineColor=0x7f0100b7;
        /** Show a footer view if set to true.
         */
        public static final int showFooter=0x7f0100b8;
        /** The Spreadsheet's footer height.
         */
        public static final int footerHeight=0x7f0100b9;
        /** The Spreadsheet's header height.
         */
        public static final int headerHeight=0x7f0100ba;
        /** The Spreadsheet's cell width.
         */
        public static final int cellWidth=0x7f0100bb;
        /** The Spreadsheet's cell height.
         */
        public static final int cellHeight=0x7f0100bc;
        /** Number of sticky columns.
         */
        public static final int stickyColumns=0x7f0100bd;
        /** The width of each horizontal border separating the cells.
         */
        public static final int cellHorizontalBorderWidth=0x7f0100be;
        /** The height of each vertical border separating the cells.
         */
        public static final int cellVerticalBorderWidth=0x7f0100bf;
        /** The target screen is this aspect ratio
         */
        public static final int oakAspectRatio=0x7f01005f;
        /** The image canvas must have an aspect ratio of ratioWidth to ratioHeight.
         */
        public static final int oakRatioWidth=0x7f010089;
        public static final int oakRatioHeight=0x7f01008a;
        /** Minimum allowable text size in pixels.
         */
        public static final int oakMinTextSize=0x7f01008b;
        /** Bottom offset of the handle when the drawer is closed. This attribute
         * defines the view that will always be visible on screen, when the drawer
         * is in its closed state.
         */
        public static final int oakBottomOffset=0x7f010077;
        /** Top offset of the handle when the drawer is opened. This attribute
         * defines the view that will always be visible on screen, when the drawer
         * is in its opened state.
         */
        public static final int oakTopOffset=0x7f010078;
        /** Top margin of the drawer when open; used to override the full-height
         * open condition
         */
        public static final int oakTopMargin=0x7f010079;
        /** Indicates whether or not a single tap will toggle the drawer.
         */
        public static final int oakAllowSingleTap=0x7f01007a;
        /** Indicates whether or not the expand/collapse animation is enabled
         * when the handle is clicked.
         */
        public static final int oakAnimateOnClick=0x7f01007b;
        /** Reference to the handle used to open/close the drawer
         */
        public static final int oakHandle=0x7f01007c;
        /** Reference to the content view of the drawer
         */
        public static final int oakContent=0x7f01007d;
        /** Orientation of this drawer (horizontal or vertical)
         */
        public static final int oakDirection=0x7f01007e;
        /** Drawable used during the determinate and indeterminate drawing.
         */
        public static final int oakProgressBarDrawable=0x7f01006a;
	}
	
	public static final class drawable {
		public static final int wta_logo_subtitle=0x7f0200c4;
        public static final int back=0x7f02005c;
        public static final int forward=0x7f02007c;
        public static final int refresh=0x7f0200b2;
	}

    public static final class id {
    	public static final int animated_logo=0x7f080067;
    	public static final int logo_subtitle=0x7f080068;
        
        public static final int refresh=0x7f0800e5;
        public static final int forward=0x7f0800e6;
        public static final int back=0x7f0800e4;
        public static final int webview=0x7f0800e3;
	}

    public static final class layout {
    	public static final int animated_wta_logo_fragment=0x7f03001d;
    	
    	public static final int webview=0x7f030054;
    }
    
    public static final class string {
    	public static final int app_name=0x7f0b001d;
        public static final int oak_test=0x7f0b00a7;
    }
    
    public static final class styleable {
    	public static final int[] AspectRatioLayout={0x7f01005f};
        public static final int AspectRatioLayout_oakAspectRatio=0;

    	public static final int[] RatioLinearLayout={0x7f010089,0x7f01008a};
    	public static final int RatioLinearLayout_oakRatioHeight=1;
        public static final int RatioLinearLayout_oakRatioWidth=0;
        
        public static final int[] ResizedTextView={0x7f01008b};
    	public static final int ResizedTextView_oakMinTextSize=0;
        
        public static final int[] CustomCircularProgressBar={0x7f01006a};
        public static final int CustomCircularProgressBar_oakProgressBarDrawable=0;
        
        public static final int[] MultiDirectionSlidingDrawer={0x7f010077,0x7f010078,0x7f010079,0x7f01007a,0x7f01007b,0x7f01007c,0x7f01007d,0x7f01007e};
        public static final int MultiDirectionSlidingDrawer_oakBottomOffset=0;
        public static final int MultiDirectionSlidingDrawer_oakTopOffset=1;
        public static final int MultiDirectionSlidingDrawer_oakTopMargin=2;
        public static final int MultiDirectionSlidingDrawer_oakAllowSingleTap=3;
        public static final int MultiDirectionSlidingDrawer_oakAnimateOnClick=4;
        public static final int MultiDirectionSlidingDrawer_oakHandle=5;
        public static final int MultiDirectionSlidingDrawer_oakContent=6;
        public static final int MultiDirectionSlidingDrawer_oakDirection=7;
        
        public static final int[] CheckBoxWithFont={0x7f01002a};
        public static final int CheckBoxWithFont_oakFont=0;

    	public static final int[] ButtonWithFont={0x7f01002a};
    	public static final int ButtonWithFont_oakFont=0;
        
        public static final int[] TextViewWithFont={0x7f01002a};
        public static final int TextViewWithFont_oakFont=0;
        
        public static final int[] BeastTextView={0x7f010060,0x7f010061,0x7f010062};
        public static final int BeastTextView_oakColors=0;
        public static final int BeastTextView_oakPositions=1;
        public static final int BeastTextView_oakAngle=2;
        
        public static final int[] CancelEditText={0x7f01002a,0x7f010063};
        public static final int CancelEditText_oakFont=0;
        public static final int CancelEditText_oakCancelDrawable=1;
        
        public static final int[] MaskedImageView={0x7f01006f,0x7f010070,0x7f010071,0x7f010072};
        public static final int MaskedImageView_oakFillColor=0;
        public static final int MaskedImageView_oakGlareColor=1;
        public static final int MaskedImageView_oakMask=2;
        public static final int MaskedImageView_oakOverlay=3;

    	public static final int[] SpreadsheetView={0x7f01009c,0x7f01009d,0x7f01009e,0x7f01009f,0x7f0100a0,0x7f0100a1,0x7f0100a2,0x7f0100a3,0x7f0100a4,0x7f0100a5,0x7f0100a6,0x7f0100a7,0x7f0100a8,0x7f0100a9,0x7f0100aa,0x7f0100ab,0x7f0100ac,0x7f0100ad,0x7f0100ae,0x7f0100af,0x7f0100b0,0x7f0100b1,0x7f0100b2,0x7f0100b3,0x7f0100b4,0x7f0100b5,0x7f0100b6,0x7f0100b7,0x7f0100b8,0x7f0100b9,0x7f0100ba,0x7f0100bb,0x7f0100bc,0x7f0100bd,0x7f0100be,0x7f0100bf};
        public static final int SpreadsheetView_dataCellDrawable=0;
        public static final int SpreadsheetView_dataCellSelectedDrawable=1;
        public static final int SpreadsheetView_stickyColumnCellDrawable=2;
        public static final int SpreadsheetView_stickyColumnCellSelectedDrawable=3;
        public static final int SpreadsheetView_stickyHeaderCellDrawable=4;
        public static final int SpreadsheetView_stickyHeaderCellSelectedDrawable=5;
        public static final int SpreadsheetView_stickyFooterCellDrawable=6;
        public static final int SpreadsheetView_stickyFooterCellSelectedDrawable=7;
        public static final int SpreadsheetView_leftHeaderCornerCellDrawable=8;
        public static final int SpreadsheetView_leftHeaderCornerCellSelectedDrawable=9;
        public static final int SpreadsheetView_leftFooterCornerCellDrawable=10;
        public static final int SpreadsheetView_leftFooterCornerCellSelectedDrawable=11;
        public static final int SpreadsheetView_cellTextColor=12;
        public static final int SpreadsheetView_cellSelectedTextColor=13;
        public static final int SpreadsheetView_dataCellTextColor=14;
        public static final int SpreadsheetView_dataCellSelectedTextColor=15;
        public static final int SpreadsheetView_stickyColumnCellTextColor=16;
        public static final int SpreadsheetView_stickyColumnCellSelectedTextColor=17;
        public static final int SpreadsheetView_stickyHeaderCellTextColor=18;
        public static final int SpreadsheetView_stickyHeaderCellSelectedTextColor=19;
        public static final int SpreadsheetView_stickyFooterCellTextColor=20;
        public static final int SpreadsheetView_stickyFooterCellSelectedTextColor=21;
        public static final int SpreadsheetView_cellTextSize=22;
        public static final int SpreadsheetView_cellFont=23;
        public static final int SpreadsheetView_verticalDividingLineWidth=24;
        public static final int SpreadsheetView_verticalDividingLineColor=25;
        public static final int SpreadsheetView_horizontalDividingLineWidth=26;
        public static final int SpreadsheetView_horizontalDividingLineColor=27;
        public static final int SpreadsheetView_showFooter=28;
        public static final int SpreadsheetView_footerHeight=29;
        public static final int SpreadsheetView_headerHeight=30;
        public static final int SpreadsheetView_cellWidth=31;
        public static final int SpreadsheetView_cellHeight=32;
        public static final int SpreadsheetView_stickyColumns=33;
        public static final int SpreadsheetView_cellHorizontalBorderWidth=34;
        public static final int SpreadsheetView_cellVerticalBorderWidth=35;
    	
    }
}
