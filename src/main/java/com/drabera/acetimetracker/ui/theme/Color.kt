/*
 * Defines top-level Compose Color constants: first a base palette of brand, slate and accent
 * values, then role names that alias those base values for light and dark scheme slots, drawer
 * gradient stops and state colors. Because an alias is bound to its base val, editing a base value
 * changes every role that points at it.
 */
package com.drabera.acetimetracker.ui.theme

import androidx.compose.ui.graphics.Color

// ── Brand Palette ──────────────────────────────────────────────────────────
val AceRed            = Color(0xFFDC2626)
/**
 * Each literal is a 32-bit ARGB value passed to Compose's Color; every one in this file starts
 * with the FF alpha byte, so all are fully opaque.
 */
val AceRedDark        = Color(0xFF991B1B)
val AceRedLight       = Color(0xFFFEE2E2)
val AceRedSubtle      = Color(0xFFFEF2F2)

// ── Neutral Slate Scale ────────────────────────────────────────────────────
val Slate900          = Color(0xFF0F172A)
/**
 * Slate steps back many roles below; Slate900 alone backs DrawerGradientStart,
 * OnSecondaryContainerLight, OnBackgroundLight, OnSurfaceLight and OnSecondaryDark.
 */
val Slate800          = Color(0xFF1E293B)
val Slate700          = Color(0xFF334155)
val Slate600          = Color(0xFF475569)
val Slate500          = Color(0xFF64748B)
val Slate400          = Color(0xFF94A3B8)
val Slate300          = Color(0xFFCBD5E1)
val Slate200          = Color(0xFFE2E8F0)
val Slate100          = Color(0xFFF1F5F9)
val Slate50           = Color(0xFFF8FAFC)

// ── Semantic Accents ───────────────────────────────────────────────────────
val AccentEmerald     = Color(0xFF10B981)
/**
 * Each accent is a base and Light pair, which later roles use as content and container: Tertiary
 * in light mode, plus Success, Warning and Info.
 */
val AccentEmeraldLight= Color(0xFFD1FAE5)

val AccentAmber       = Color(0xFFF59E0B)
val AccentAmberLight  = Color(0xFFFEF3C7)

val AccentBlue        = Color(0xFF2563EB)
val AccentBlueLight   = Color(0xFFDBEAFE)

val AccentIndigo      = Color(0xFF6366F1)
val AccentIndigoLight = Color(0xFFE0E7FF)

val AceOrange         = Color(0xFFF97316)
val AceDarkOrange     = Color(0xFFC2410C)
/**
 * AceGreen, AceLightGreen, AceBlue, AceLightBlue, AceYellow and AceLightYellow are aliases, so
 * AceGreen always equals SuccessGreen, AceBlue equals InfoBlue and AceYellow equals WarningYellow.
 */
val AceGreen          = AccentEmerald
val AceDarkGreen      = Color(0xFF047857)
val AceLightGreen     = AccentEmeraldLight
val AceBlue           = AccentBlue
val AceDarkBlue       = Color(0xFF1D4ED8)
val AceLightBlue      = AccentBlueLight
val AceYellow         = AccentAmber
val AceLightYellow    = AccentAmberLight

// ── Drawer Gradient ────────────────────────────────────────────────────────
val DrawerGradientStart  = Slate900
val DrawerGradientCenter = AceRed
/**
 * The end stop reuses AccentAmber, the same value as WarningYellow and AceYellow.
 */
val DrawerGradientEnd    = AccentAmber

// ── Light Mode ─────────────────────────────────────────────────────────────
val PrimaryLight              = AceRed
val OnPrimaryLight            = Color(0xFFFFFFFF)
val PrimaryContainerLight     = AceRedSubtle
val OnPrimaryContainerLight   = AceRedDark

val SecondaryLight            = Slate800
val OnSecondaryLight          = Color(0xFFFFFFFF)
val SecondaryContainerLight   = Slate100
val OnSecondaryContainerLight = Slate900

val TertiaryLight             = AccentEmerald
val OnTertiaryLight           = Color(0xFFFFFFFF)
val TertiaryContainerLight    = AccentEmeraldLight
/**
 * This literal is repeated as TertiaryContainerDark rather than shared, so editing one leaves the
 * other unchanged.
 */
val OnTertiaryContainerLight  = Color(0xFF065F46)

val BackgroundLight           = Slate50
val OnBackgroundLight         = Slate900

val SurfaceLight              = Color(0xFFFFFFFF)
val OnSurfaceLight            = Slate900

val SurfaceVariantLight       = Slate100
val OnSurfaceVariantLight     = Slate600

val OutlineLight              = Slate300
val OutlineVariantLight       = Slate200

// ── Dark Mode ──────────────────────────────────────────────────────────────
val PrimaryDark              = Color(0xFFF87171)
/**
 * Dark roles mostly use their own literals; only the secondary slots reuse slate steps, and
 * literals equal to base colors, such as OnPrimaryContainerDark, are copies that base edits do not
 * reach.
 */
val OnPrimaryDark            = Color(0xFF450A0A)
val PrimaryContainerDark     = Color(0xFF7F1D1D)
val OnPrimaryContainerDark   = Color(0xFFFEE2E2)

val SecondaryDark            = Slate200
val OnSecondaryDark          = Slate900
val SecondaryContainerDark   = Slate800
val OnSecondaryContainerDark = Slate100

val TertiaryDark             = Color(0xFF6EE7B7)   // Lighter emerald for dark bg
val OnTertiaryDark           = Color(0xFF064E3B)
val TertiaryContainerDark    = Color(0xFF065F46)
val OnTertiaryContainerDark  = Color(0xFFD1FAE5)

val BackgroundDark           = Color(0xFF09090B)
val OnBackgroundDark         = Color(0xFFF4F4F5)

val SurfaceDark              = Color(0xFF18181B)
/**
 * Same literal as OnBackgroundDark but a separate value.
 */
val OnSurfaceDark            = Color(0xFFF4F4F5)

val SurfaceVariantDark       = Color(0xFF27272A)
val OnSurfaceVariantDark     = Color(0xFFA1A1AA)

val OutlineDark              = Color(0xFF52525B)
val OutlineVariantDark       = Color(0xFF3F3F46)

// ── Semantic State Colors ──────────────────────────────────────────────────
val SuccessGreen             = AccentEmerald
/**
 * Each state has a single value with no Light or Dark split, unlike the scheme roles above.
 */
val SuccessGreenContainer    = AccentEmeraldLight
val WarningYellow            = AccentAmber
val WarningYellowContainer   = AccentAmberLight
val InfoBlue                 = AccentBlue
val InfoBlueContainer        = AccentBlueLight
