package com.rentavan.charts;

/**
 * Contains handles to the ShinoBI SDK's required resources.
 *
 */
public final class R {

    public static final class style {

        public static final int Theme_Default = 2131296562;
        public static final int Theme_Default_Dark = 2131296563;
        public static final int Theme_Default_Light = 2131296564;
    }

    public static final class attr {

        public static final int sc_chartTitleColor = 2130772145;
        public static final int sc_chartBackgroundColor = 2130772146;
        public static final int sc_plotAreaColor = 2130772147;
        public static final int sc_titlePadding = 2130772148;
        public static final int sc_titleMargin = 2130772149;
        public static final int sc_axisTitleColor = 2130772150;
        public static final int sc_axisTitleTextSize = 2130772151;
        public static final int sc_axisLineColor = 2130772152;
        public static final int sc_tickLineColor = 2130772153;
        public static final int sc_tickLabelColor = 2130772154;
        public static final int sc_gridLineColor = 2130772155;
        public static final int sc_showGridLines = 2130772156;
        public static final int sc_dashedGridLines = 2130772157;
        public static final int sc_gridStripeColor = 2130772159;
        public static final int sc_showGridStripes = 2130772158;
        public static final int sc_alternateGridStripeColor = 2130772160;
        public static final int sc_legendTextColor = 2130772161;
        public static final int sc_legendBorderColor = 2130772162;
        public static final int sc_legendBackgroundColor = 2130772163;
        public static final int sc_crosshairLineColor = 2130772164;
        public static final int sc_crosshairTooltipTextColor = 2130772165;
        public static final int sc_crosshairTooltipLabelBackgroundColor = 2130772166;
        public static final int sc_crosshairTooltipBackgroundColor = 2130772167;
        public static final int sc_crosshairTooltipBorderColor = 2130772168;
        public static final int sc_crosshairLineWidth = 2130772169;
        public static final int sc_crosshairPadding = 2130772170;
        public static final int sc_crosshairTooltipTextSize = 2130772171;
        public static final int sc_crosshairTooltipCornerRadius = 2130772172;
        public static final int sc_crosshairTooltipBorderWidth = 2130772173;
        public static final int sc_lineWidth = 2130772174;
        public static final int sc_defaultSelectedSeriesColor = 2130772175;
        public static final int sc_columnLineWidth = 2130772176;
        public static final int sc_barLineWidth = 2130772177;
        public static final int sc_seriesLineColor1 = 2130772178;
        public static final int sc_seriesAreaColor1 = 2130772179;
        public static final int sc_seriesAreaGradientColor1 = 2130772180;
        public static final int sc_seriesAreaGradientTransparentColor1 = 2130772181;
        public static final int sc_seriesLineColor2 = 2130772182;
        public static final int sc_seriesAreaColor2 = 2130772183;
        public static final int sc_seriesAreaGradientColor2 = 2130772184;
        public static final int sc_seriesAreaGradientTransparentColor2 = 2130772185;
        public static final int sc_seriesLineColor3 = 2130772186;
        public static final int sc_seriesAreaColor3 = 2130772187;
        public static final int sc_seriesAreaGradientColor3 = 2130772188;
        public static final int sc_seriesAreaGradientTransparentColor3 = 2130772189;
        public static final int sc_seriesLineColor4 = 2130772190;
        public static final int sc_seriesAreaColor4 = 2130772191;
        public static final int sc_seriesAreaGradientColor4 = 2130772192;
        public static final int sc_seriesAreaGradientTransparentColor4 = 2130772193;
        public static final int sc_seriesLineColor5 = 2130772194;
        public static final int sc_seriesAreaColor5 = 2130772195;
        public static final int sc_seriesAreaGradientColor5 = 2130772196;
        public static final int sc_seriesAreaGradientTransparentColor5 = 2130772197;
        public static final int sc_seriesLineColor6 = 2130772198;
        public static final int sc_seriesAreaColor6 = 2130772199;
        public static final int sc_seriesAreaGradientColor6 = 2130772200;
        public static final int sc_seriesAreaGradientTransparentColor6 = 2130772201;
        public static final int sc_pieDonutFlavorColor1 = 2130772202;
        public static final int sc_pieDonutFlavorColor2 = 2130772203;
        public static final int sc_pieDonutFlavorColor3 = 2130772204;
        public static final int sc_pieDonutFlavorColor4 = 2130772205;
        public static final int sc_pieDonutFlavorColor5 = 2130772206;
        public static final int sc_pieDonutFlavorColor6 = 2130772207;
        public static final int sc_defaultCrustColor = 2130772208;
        public static final int sc_donutCrustThickness = 2130772209;
        public static final int sc_pieDonutLabelColor = 2130772210;
        public static final int sc_financialRisingColor = 2130772211;
        public static final int sc_financialFallingColor = 2130772212;
        public static final int sc_bandSeriesHighColor = 2130772213;
        public static final int sc_bandSeriesLowColor = 2130772214;
        public static final int sc_bandSeriesAreaColor = 2130772215;
        public static final int sc_bandSeriesAreaInvertedColor = 2130772216;
        public static final int sc_annotationBackgroundColor = 2130772217;
        public static final int sc_annotationTextColor = 2130772218;
        public static final int sc_annotationTextSize = 2130772219;
    }

    public static final class bool {

        public static final int sc_defaultShowGridLines = 2131361800;
        public static final int sc_dashedGridLines = 2131361799;
        public static final int sc_showGridStripes = 2131361801;
        public static final int sc_darkShowGridLines = 2131361798;
    }

    public static final class color {

        public static final int sc_financialRed = 2131492999;
        public static final int sc_financialGreen = 2131492998;
        public static final int sc_financialBlue = 2131492996;
        public static final int sc_financialBlueAlpha = 2131492997;
        public static final int sc_chartDefaultTitleColor = 2131492979;
        public static final int sc_chartDefaultBackgroundColor = 2131492978;
        public static final int sc_plotDefaultAreaColor = 2131493025;
        public static final int sc_plotDefaultAreaBorderColor = 2131493024;
        public static final int sc_axisDefaultTitleColor = 2131492971;
        public static final int sc_axisDefaultLineColor = 2131492970;
        public static final int sc_annotationDefaultBackgroundColor = 2131492967;
        public static final int sc_annotationDefaultTextColor = 2131492968;
        public static final int sc_tickDefaultLineColor = 2131493039;
        public static final int sc_tickDefaultLabelColor = 2131493038;
        public static final int sc_gridDefaultLineColor = 2131493005;
        public static final int sc_defaultAlternateGridStripeColor = 2131492993;
        public static final int sc_defaultGridStripeColor = 2131492994;
        public static final int sc_legendDefaultTextColor = 2131493011;
        public static final int sc_legendDefaultBorderColor = 2131493010;
        public static final int sc_legendDefaultBackgroundColor = 2131493009;
        public static final int sc_crosshairTooltipDefaultBackgroundColor = 2131492986;
        public static final int sc_crosshairTooltipDefaultBorderColor = 2131492987;
        public static final int sc_crosshairTooltipDefaultTextColor = 2131492989;
        public static final int sc_crosshairTooltipDefaultLabelBackgroundColor = 2131492988;
        public static final int sc_crosshairDefaultLineColor = 2131492981;
        public static final int sc_defaultSelectedSeriesColor = 2131492995;
        public static final int sc_crustColor = 2131492990;
        public static final int sc_pieDonutLabelDefaultColor = 2131493017;
        public static final int sc_radialBlue = 2131493030;
        public static final int sc_radialOrange = 2131493032;
        public static final int sc_radialGreen = 2131493031;
        public static final int sc_radialPink = 2131493033;
        public static final int sc_radialYellow = 2131493035;
        public static final int sc_radialPurple = 2131493034;
        public static final int sc_annotationDarkBackgroundColor = 2131492965;
        public static final int sc_annotationDarkTextColor = 2131492966;
        public static final int sc_axisDarkTitleColor = 2131492969;
        public static final int sc_blueDark = 2131492972;
        public static final int sc_blueLightFill = 2131492975;
        public static final int sc_blueDarkFill = 2131492973;
        public static final int sc_blueDarkFillAlpha = 2131492974;
        public static final int sc_orangeDark = 2131493012;
        public static final int sc_orangeLightFill = 2131493015;
        public static final int sc_orangeDarkFill = 2131493013;
        public static final int sc_orangeDarkFillAlpha = 2131493014;
        public static final int sc_greenDark = 2131493000;
        public static final int sc_greenLightFill = 2131493003;
        public static final int sc_greenDarkFill = 2131493001;
        public static final int sc_greenDarkFillAlpha = 2131493002;
        public static final int sc_purpleDark = 2131493026;
        public static final int sc_purpleLightFill = 2131493029;
        public static final int sc_purpleDarkFill = 2131493027;
        public static final int sc_purpleDarkFillAlpha = 2131493028;
        public static final int sc_pinkDark = 2131493018;
        public static final int sc_pinkLightFill = 2131493021;
        public static final int sc_pinkDarkFill = 2131493019;
        public static final int sc_pinkDarkFillAlpha = 2131493020;
        public static final int sc_yellowDark = 2131493040;
        public static final int sc_yellowLightFill = 2131493043;
        public static final int sc_yellowDarkFill = 2131493041;
        public static final int sc_yellowDarkFillAlpha = 2131493042;
        public static final int sc_chartDarkBackgroundColor = 2131492976;
        public static final int sc_chartDarkTitleColor = 2131492977;
        public static final int sc_crosshairDarkLineColor = 2131492980;
        public static final int sc_crosshairTooltipDarkLabelBackgroundColor = 2131492984;
        public static final int sc_crosshairTooltipDarkBackgroundColor = 2131492982;
        public static final int sc_crosshairTooltipDarkBorderColor = 2131492983;
        public static final int sc_crosshairTooltipDarkTextColor = 2131492985;
        public static final int sc_darkAlternateGridStripeColor = 2131492991;
        public static final int sc_darkGridStripeColor = 2131492992;
        public static final int sc_gridDarkLineColor = 2131493004;
        public static final int sc_legendDarkBorderColor = 2131493007;
        public static final int sc_legendDarkTextColor = 2131493008;
        public static final int sc_legendDarkBackgroundColor = 2131493006;
        public static final int sc_pieDonutLabelDarkColor = 2131493016;
        public static final int sc_tickDarkLabelColor = 2131493036;
        public static final int sc_tickDarkLineColor = 2131493037;
        public static final int sc_plotDarkAreaBorderColor = 2131493022;
        public static final int sc_plotDarkAreaColor = 2131493023;
    }

    public static final class dimen {

        public static final int sc_defaultTitlePadding = 2131230900;
        public static final int sc_defaultTitleMargin = 2131230899;
        public static final int sc_axisTitleTextSize = 2131230732;
        public static final int sc_defaultDonutCrustThickness = 2131230897;
        public static final int sc_defaultAnnotationTextSize = 2131230733;
        public static final int sc_defaultLineWidth = 2131230898;
        public static final int sc_defaultColumnLineWidth = 2131230891;
        public static final int sc_defaultBarLineWidth = 2131230890;
        public static final int sc_defaultCrosshairTooltipTextSize = 2131230896;
        public static final int sc_defaultCrosshairTooltipCornerRadius = 2131230895;
        public static final int sc_defaultCrosshairTooltipBorderWidth = 2131230894;
        public static final int sc_defaultCrosshairLineWidth = 2131230892;
        public static final int sc_defaultCrosshairPadding = 2131230893;
    }

    public static final class string {

        public static final int AnnotationCannotConvertNullX = 2131165246;
        public static final int AnnotationCannotConvertNullY = 2131165247;
        public static final int AnnotationCannotHaveNullX = 2131165248;
        public static final int AnnotationCannotHaveNullY = 2131165249;
        public static final int AnnotationCannotHaveSameXY = 2131165250;
        public static final int AnnotationMustBeOnSameChart = 2131165251;
        public static final int AxisDataPointsNotNull = 2131165252;
        public static final int AxisDefaultRangeInternalIsEmpty = 2131165253;
        public static final int AxisDefaultRangeIsEmpty = 2131165254;
        public static final int AxisInsufficientWidth = 2131165255;
        public static final int AxisNullCustomTickMarkValues = 2131165256;
        public static final int AxisNullMajorTickFrequency = 2131165257;
        public static final int AxisRangeNotSetPixelCall = 2131165258;
        public static final int AxisRangeNotSetUserCall = 2131165259;
        public static final int AxisUndefinedRange = 2131165260;
        public static final int AxisUnrecognisedOrientation = 2131165261;
        public static final int BandSeriesBaselineNotApplicable = 2131165262;
        public static final int CandlestickSeriesBaselineNotApplicable = 2131165263;
        public static final int CannotAddCalculatedUndefinedOrEmptySkip = 2131165264;
        public static final int CannotAddNullRepeatedSkipRange = 2131165265;
        public static final int CannotAddNullUndefinedOrEmptySkip = 2131165266;
        public static final int CannotAddSkipToCategoryAxis = 2131165267;
        public static final int CartesianBaselineWrongType = 2131165268;
        public static final int CartesianCannotAddPoint = 2131165269;
        public static final int CartesianInvalidDataXY = 2131165270;
        public static final int CartesianNeedMultiValueData = 2131165271;
        public static final int CategoryAxisIgnoresCustomTickValues = 2131165272;
        public static final int CategoryAxisSeriesAlreadyContainsPoint = 2131165273;
        public static final int ChartAlreadyHasThisAxis = 2131165274;
        public static final int ChartAxisBelongsToAnotherChart = 2131165275;
        public static final int ChartCannotAddNullAxis = 2131165276;
        public static final int ChartCannotAddNullSeries = 2131165277;
        public static final int ChartCannotPassInNullSeriesList = 2131165278;
        public static final int ChartCartesianInPieDonut = 2131165279;
        public static final int ChartFailedToCloseInputStream = 2131165280;
        public static final int ChartNoPrimaryX = 2131165281;
        public static final int ChartNoPrimaryY = 2131165282;
        public static final int ChartNoVersionProperties = 2131165283;
        public static final int ChartPieDonutCannotHaveAxes = 2131165284;
        public static final int ChartPieDonutInCartesian = 2131165285;
        public static final int ChartPremiumOnly = 2131165286;
        public static final int ChartRendererExceptionInGL = 2131165287;
        public static final int CrosshairNullFocus = 2131165288;
        public static final int CrosshairNullXOrYInFocusPoint = 2131165289;
        public static final int DateTimeAxisInvalidDateFrequency = 2131165290;
        public static final int NumberAxisInvalidFrequency = 2131165291;
        public static final int OHLCSeriesBaselineNotApplicable = 2131165292;
        public static final int PieDonutSeriesInvalidData = 2131165293;
        public static final int PieDonutSeriesYDataMustBePositive = 2131165294;
        public static final int RangeManagerInvalidRangeRequested = 2131165295;
        public static final int RangeManagerLimitsCannotBeNaN = 2131165296;
        public static final int RangeManagerNonPositiveSpan = 2131165297;
        public static final int RangeManagerUnableToSetRange = 2131165298;
        public static final int SeriesDataPointOutOfRange = 2131165300;
        public static final int SeriesNullDataAdapter = 2131165301;
        public static final int SeriesStyleIsNull = 2131165302;
        public static final int StackSeriesIteratorOrdinatesOutofOrder = 2131165303;
        public static final int TickMarkManagerNoGhosts = 2131165305;
        public static final int TooltipNullCenter = 2131165306;
        public static final int TooltipNullDataPoint = 2131165307;
        public static final int TooltipNullView = 2131165308;
        public static final int TooltipNullXOrYInCenterPoint = 2131165309;
    }

    public static final class styleable {

        public static final int[] ChartTheme = new int[] { 2130772145, 2130772146, 2130772147, 2130772148, 2130772149, 2130772150, 2130772151, 2130772152, 2130772153, 2130772154, 2130772155, 2130772156, 2130772157, 2130772158, 2130772159, 2130772160, 2130772161, 2130772162, 2130772163, 2130772164, 2130772165, 2130772166, 2130772167, 2130772168, 2130772169, 2130772170, 2130772171, 2130772172, 2130772173, 2130772174, 2130772175, 2130772176, 2130772177, 2130772178, 2130772179, 2130772180, 2130772181, 2130772182, 2130772183, 2130772184, 2130772185, 2130772186, 2130772187, 2130772188, 2130772189, 2130772190, 2130772191, 2130772192, 2130772193, 2130772194, 2130772195, 2130772196, 2130772197, 2130772198, 2130772199, 2130772200, 2130772201, 2130772202, 2130772203, 2130772204, 2130772205, 2130772206, 2130772207, 2130772208, 2130772209, 2130772210, 2130772211, 2130772212, 2130772213, 2130772214, 2130772215, 2130772216, 2130772217, 2130772218, 2130772219 };
        public static final int ChartTheme_sc_chartTitleColor = 0;
        public static final int ChartTheme_sc_chartBackgroundColor = 1;
        public static final int ChartTheme_sc_plotAreaColor = 2;
        public static final int ChartTheme_sc_titlePadding = 3;
        public static final int ChartTheme_sc_titleMargin = 4;
        public static final int ChartTheme_sc_axisTitleColor = 5;
        public static final int ChartTheme_sc_axisTitleTextSize = 6;
        public static final int ChartTheme_sc_axisLineColor = 7;
        public static final int ChartTheme_sc_tickLineColor = 8;
        public static final int ChartTheme_sc_tickLabelColor = 9;
        public static final int ChartTheme_sc_gridLineColor = 10;
        public static final int ChartTheme_sc_showGridLines = 11;
        public static final int ChartTheme_sc_dashedGridLines = 12;
        public static final int ChartTheme_sc_gridStripeColor = 14;
        public static final int ChartTheme_sc_showGridStripes = 13;
        public static final int ChartTheme_sc_alternateGridStripeColor = 15;
        public static final int ChartTheme_sc_legendTextColor = 16;
        public static final int ChartTheme_sc_legendBorderColor = 17;
        public static final int ChartTheme_sc_legendBackgroundColor = 18;
        public static final int ChartTheme_sc_crosshairLineColor = 19;
        public static final int ChartTheme_sc_crosshairTooltipTextColor = 20;
        public static final int ChartTheme_sc_crosshairTooltipLabelBackgroundColor = 21;
        public static final int ChartTheme_sc_crosshairTooltipBackgroundColor = 22;
        public static final int ChartTheme_sc_crosshairTooltipBorderColor = 23;
        public static final int ChartTheme_sc_crosshairLineWidth = 24;
        public static final int ChartTheme_sc_crosshairPadding = 25;
        public static final int ChartTheme_sc_crosshairTooltipTextSize = 26;
        public static final int ChartTheme_sc_crosshairTooltipCornerRadius = 27;
        public static final int ChartTheme_sc_crosshairTooltipBorderWidth = 28;
        public static final int ChartTheme_sc_lineWidth = 29;
        public static final int ChartTheme_sc_defaultSelectedSeriesColor = 30;
        public static final int ChartTheme_sc_columnLineWidth = 31;
        public static final int ChartTheme_sc_barLineWidth = 32;
        public static final int ChartTheme_sc_seriesLineColor1 = 33;
        public static final int ChartTheme_sc_seriesAreaColor1 = 34;
        public static final int ChartTheme_sc_seriesAreaGradientColor1 = 35;
        public static final int ChartTheme_sc_seriesAreaGradientTransparentColor1 = 36;
        public static final int ChartTheme_sc_seriesLineColor2 = 37;
        public static final int ChartTheme_sc_seriesAreaColor2 = 38;
        public static final int ChartTheme_sc_seriesAreaGradientColor2 = 39;
        public static final int ChartTheme_sc_seriesAreaGradientTransparentColor2 = 40;
        public static final int ChartTheme_sc_seriesLineColor3 = 41;
        public static final int ChartTheme_sc_seriesAreaColor3 = 42;
        public static final int ChartTheme_sc_seriesAreaGradientColor3 = 43;
        public static final int ChartTheme_sc_seriesAreaGradientTransparentColor3 = 44;
        public static final int ChartTheme_sc_seriesLineColor4 = 45;
        public static final int ChartTheme_sc_seriesAreaColor4 = 46;
        public static final int ChartTheme_sc_seriesAreaGradientColor4 = 47;
        public static final int ChartTheme_sc_seriesAreaGradientTransparentColor4 = 48;
        public static final int ChartTheme_sc_seriesLineColor5 = 49;
        public static final int ChartTheme_sc_seriesAreaColor5 = 50;
        public static final int ChartTheme_sc_seriesAreaGradientColor5 = 51;
        public static final int ChartTheme_sc_seriesAreaGradientTransparentColor5 = 52;
        public static final int ChartTheme_sc_seriesLineColor6 = 53;
        public static final int ChartTheme_sc_seriesAreaColor6 = 54;
        public static final int ChartTheme_sc_seriesAreaGradientColor6 = 55;
        public static final int ChartTheme_sc_seriesAreaGradientTransparentColor6 = 56;
        public static final int ChartTheme_sc_pieDonutFlavorColor1 = 57;
        public static final int ChartTheme_sc_pieDonutFlavorColor2 = 58;
        public static final int ChartTheme_sc_pieDonutFlavorColor3 = 59;
        public static final int ChartTheme_sc_pieDonutFlavorColor4 = 60;
        public static final int ChartTheme_sc_pieDonutFlavorColor5 = 61;
        public static final int ChartTheme_sc_pieDonutFlavorColor6 = 62;
        public static final int ChartTheme_sc_defaultCrustColor = 63;
        public static final int ChartTheme_sc_donutCrustThickness = 64;
        public static final int ChartTheme_sc_pieDonutLabelColor = 65;
        public static final int ChartTheme_sc_financialRisingColor = 66;
        public static final int ChartTheme_sc_financialFallingColor = 67;
        public static final int ChartTheme_sc_bandSeriesHighColor = 68;
        public static final int ChartTheme_sc_bandSeriesLowColor = 69;
        public static final int ChartTheme_sc_bandSeriesAreaColor = 70;
        public static final int ChartTheme_sc_bandSeriesAreaInvertedColor = 71;
        public static final int ChartTheme_sc_annotationBackgroundColor = 72;
        public static final int ChartTheme_sc_annotationTextColor = 73;
        public static final int ChartTheme_sc_annotationTextSize = 74;
    }
}
