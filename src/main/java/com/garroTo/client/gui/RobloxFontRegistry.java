/*
 * Maps font names from scripts to font resource locations in the mod's namespace. The static block
 * fills one shared table when the class loads, and it keys each entry by a normalized name.
 * getFont normalizes its input the same way before the lookup, so casing, spaces and punctuation
 * in a requested name make no difference. A name missing from the table falls back by keyword to
 * one of two vanilla alternate fonts. Anything else, including null, gets the regular
 * sourcesanspro resource.
 */
package com.garroTo.client.gui;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public final class RobloxFontRegistry {
	/**
	 * Keys are always normalized names, so two aliases that normalize alike share one slot and the
	 * later registration wins. Only the static initializer writes to this map; after that it is
	 * only read.
	 */
	private static final Map<String, ResourceLocation> FONT_MAP = new ConcurrentHashMap<>();
	/**
	 * Default that getFont returns when nothing matches; it points to the same resource that
	 * "sourcesans" is registered to.
	 */
	private static final ResourceLocation SOURCESANS_FONT =
		ResourceLocation.fromNamespaceAndPath(com.garroTo.ScriptBuilderMod.MODID, "sourcesanspro_regular");
	private static final ResourceLocation SOURCESANS_BOLD =
		ResourceLocation.fromNamespaceAndPath(com.garroTo.ScriptBuilderMod.MODID, "sourcesanspro_bold");
	private static final ResourceLocation SOURCESANS_ITALIC =
		ResourceLocation.fromNamespaceAndPath(com.garroTo.ScriptBuilderMod.MODID, "sourcesanspro_it");

	static {
		// Several aliases can point to one resource; "sourcesans" and "sourcesanspro" both resolve
		// to sourcesanspro_regular.
		register("sourcesans", "sourcesanspro_regular");
		register("sourcesanspro", "sourcesanspro_regular");
		register("sourcesansbold", "sourcesanspro_bold");
		register("sourcesanssemibold", "sourcesanspro_semibold");
		register("sourcesanslight", "sourcesanspro_light");
		register("sourcesansitalic", "sourcesanspro_it");
		register("sourcesansbolditalic", "sourcesanspro_bold");

		register("bangers", "bangers_regular");
		register("fredokaone", "fredokaone_regular");
		register("creepster", "creepster_regular");
		register("denkone", "denkone_regular");
		register("fondamento", "fondamento_regular");
		register("fondamentoitalic", "fondamento_italic");
		register("amaticsc", "amaticsc_regular");
		register("amaticscbold", "amaticsc_bold");
		register("arimo", "arimo_regular");
		register("arimobold", "arimo_bold");
		register("balthazar", "balthazar_regular");
		register("comicneue", "comicneue_angular_bold");
		register("comicneueangular", "comicneue_angular_bold");
		register("grenzegotisch", "grenzegotisch_regular");
		register("grenzegotischbold", "grenzegotisch_bold");
		register("guru", "guru_regular");
		register("highwaygothic", "highway_gothic");
		register("hwygoth", "hwygoth");
		register("inconsolata", "inconsolata_regular");
		register("indieflower", "indieflower_regular");
		register("josefinsans", "josefinsans_regular");
		register("jura", "jura_regular");
		register("kalam", "kalam_regular");
		register("luckiestguy", "luckiestguy_regular");
		register("merriweather", "merriweather_regular");
		register("merriweatheritalic", "merriweather_italic");
		register("michroma", "michroma_regular");
		register("montserrat", "montserrat_regular");
		register("montserratbold", "montserrat_bold");
		register("montserratblack", "montserrat_black");
		register("montserratmedium", "montserrat_medium");
		register("nunito", "nunito_regular");
		register("nunitobold", "nunito_regular");
		register("oswald", "oswald_regular");
		register("oswaldbold", "oswald_bold");
		register("patrickhand", "patrickhand_regular");
		register("permanentmarker", "permanentmarker_regular");
		register("pressstart2p", "pressstart2p_regular");
		register("roboto", "roboto_regular");
		register("robotobold", "roboto_bold");
		register("robotocondensed", "robotocondensed_regular");
		register("robotomono", "robotomono_regular");
		register("robotoslab", "roboto_slab");
		register("romanantique", "romanantique");
		register("antique", "romanantique");
		register("sarpanch", "sarpanch_regular");
		register("sarpanchbold", "sarpanch_bold");
		register("specialelite", "specialelite_regular");
		register("titilliumweb", "titilliumweb_regular");
		register("titilliumwebbold", "titilliumweb_bold");
		register("ubuntu", "ubuntu_regular");
		register("ubuntuitalic", "ubuntu_italic");
		register("zekton", "zekton");
		register("zektonrg", "zekton_rg");

		register("buildersans", "buildersans_regular");
		register("buildersansbold", "buildersans_bold");
		register("buildersansmedium", "buildersans_medium");
		register("buildersansextrabold", "buildersans_extrabold");
		register("buildermono", "buildermono_regular");
		register("buildermonobold", "buildermono_bold");
		register("buildermonolight", "buildermono_light");
		register("builderextended", "builderextended_regular");
		register("builderextendedbold", "builderextended_bold");
		register("builderextendedsemibold", "builderextended_semibold");

		// Names without a bundled font of their own are served by a look-alike resource, so
		// "arial" resolves to arimo_regular and "gotham" to montserrat_regular.
		register("legacyarial", "arimo_regular");
		register("arial", "arimo_regular");
		register("gotham", "montserrat_regular");
		register("gothambold", "montserrat_bold");
		register("gothamblack", "montserrat_black");
		register("gothammedium", "montserrat_medium");
		register("gothamsemibold", "montserrat_bold");
		register("scifi", "michroma_regular");
		register("fantasy", "fondamento_regular");
		register("cartoon", "bangers_regular");
		register("code", "inconsolata_regular");
		register("arcade", "pressstart2p_regular");
		register("bodoni", "merriweather_regular");
		register("garamond", "merriweather_regular");
	}

	/**
	 * Only the alias is normalized; the resource id is used as written, so it must already be a
	 * valid lowercase resource path, or fromNamespaceAndPath throws during class initialization.
	 */
	private static void register(String robloxName, String resourceFontId) {
		FONT_MAP.put(normalize(robloxName), ResourceLocation.fromNamespaceAndPath(com.garroTo.ScriptBuilderMod.MODID, resourceFontId));
	}

	/**
	 * Lowercases with the root locale so the result does not depend on the default locale, then
	 * drops every character outside a-z and 0-9; "Source Sans Pro" and "source_sans-pro" both
	 * become "sourcesanspro".
	 */
	private static String normalize(String s) {
		if (s == null) {
			return "";
		}
		return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
	}

	/**
	 * Tries an exact match on the normalized name first, then the keyword fallbacks, then the
	 * default. For example, "Enchanted Text" normalizes to "enchantedtext", has no entry, contains
	 * "enchant", and so gets minecraft:alt.
	 */
	public static ResourceLocation getFont(String fontName) {
		if (fontName != null) {
			String norm = normalize(fontName);
			ResourceLocation mapped = FONT_MAP.get(norm);
			if (mapped != null) {
				return mapped;
			}
			// These are substring checks run in order. A name with "illager" in it gets the
			// illager font, though it contains "alt".
			if ((norm.contains("alt") && !norm.contains("illager")) || norm.contains("enchant") || norm.contains("runic") || norm.contains("alien")) {
				return ResourceLocation.fromNamespaceAndPath("minecraft", "alt");
			}
			// Only names that failed the check above reach this point. A name containing both
			// "ancient" and "alt" therefore still gets the plain alt font, because the check above
			// excludes only names that contain "illager".
			if (norm.contains("illager") || norm.contains("ancient")) {
				return ResourceLocation.fromNamespaceAndPath("minecraft", "illageralt");
			}
		}
		// Null, empty and unmatched names all end here.
		return SOURCESANS_FONT;
	}
}
