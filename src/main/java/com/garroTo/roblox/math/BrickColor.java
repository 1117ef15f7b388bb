/*
 * Holds a fixed palette of numbered, named colors and resolves names, numbers or arbitrary Color3
 * values to entries in it. The static block registers every entry through reg, which stores it in
 * three shared collections: a name map, a number map and a list kept in registration order. Only
 * after that does it bind the named constants by number. Lookups never return null: misses fall
 * back to the medium stone grey entry, except in fromName, which builds an unregistered white
 * entry carrying the unmatched name. reg is private and called only from the static block, so the
 * registry is filled once at class load.
 */
package com.garroTo.roblox.math;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public final class BrickColor {
   /**
    * Keys are lowercased with Locale.ROOT and trimmed; when a name is registered twice, only the
    * later entry remains reachable here.
    */
   private static final Map<String, BrickColor> BY_NAME = new HashMap<>();
   /**
    * Numbers in the table strictly ascend, so each is registered once and every entry is reachable
    * by its number.
    */
   private static final Map<Integer, BrickColor> BY_NUMBER = new HashMap<>();
   /**
    * Keeps registration order, which decides ties in fromColor and gives random its index range;
    * entries sharing a name stay here as separate items.
    */
   private static final List<BrickColor> ALL = new ArrayList<>();
   private static final Random RNG = new Random();

   /**
    * Assigned in the static block after the table is registered; several constants are aliases for
    * one instance, e.g. RED and BRIGHT_RED both resolve number 21.
    */
   public static final BrickColor WHITE;
   public static final BrickColor BLACK;
   public static final BrickColor RED;
   public static final BrickColor BRIGHT_RED;
   public static final BrickColor REALLY_RED;
   public static final BrickColor BLUE;
   public static final BrickColor BRIGHT_BLUE;
   public static final BrickColor REALLY_BLUE;
   public static final BrickColor GREEN;
   public static final BrickColor BRIGHT_GREEN;
   public static final BrickColor YELLOW;
   public static final BrickColor BRIGHT_YELLOW;
   /**
    * Also the fallback for fromName on null, for fromNumber on unknown numbers, and the starting
    * candidate in fromColor.
    */
   public static final BrickColor MEDIUM_STONE_GREY;
   public static final BrickColor DARK_STONE_GREY;

   static {
      // Each call converts 0–255 channels to 0–1 through Color3.fromRGB, e.g. the red channel of
      // White becomes 242 / 255 ≈ 0.949.
      reg(1, "White", 242.0, 243.0, 243.0);
      reg(2, "Grey", 161.0, 165.0, 162.0);
      reg(3, "Light yellow", 249.0, 233.0, 153.0);
      reg(5, "Brick yellow", 215.0, 197.0, 154.0);
      reg(6, "Light green (Mint)", 194.0, 218.0, 184.0);
      reg(9, "Light reddish violet", 232.0, 186.0, 200.0);
      reg(11, "Pastel Blue", 128.0, 187.0, 219.0);
      reg(12, "Light orange brown", 203.0, 132.0, 66.0);
      reg(18, "Nougat", 204.0, 142.0, 105.0);
      reg(21, "Bright red", 196.0, 40.0, 28.0);
      reg(22, "Med. reddish violet", 196.0, 112.0, 160.0);
      reg(23, "Bright blue", 13.0, 105.0, 172.0);
      reg(24, "Bright yellow", 245.0, 205.0, 48.0);
      reg(25, "Earth orange", 98.0, 71.0, 50.0);
      reg(26, "Black", 27.0, 42.0, 53.0);
      reg(27, "Dark grey", 109.0, 110.0, 108.0);
      reg(28, "Dark green", 40.0, 127.0, 71.0);
      reg(29, "Medium green", 161.0, 196.0, 140.0);
      reg(36, "Lig. Yellowich orange", 243.0, 207.0, 155.0);
      reg(37, "Bright green", 75.0, 151.0, 75.0);
      reg(38, "Dark orange", 160.0, 95.0, 53.0);
      reg(39, "Light bluish violet", 193.0, 202.0, 222.0);
      reg(40, "Transparent", 236.0, 236.0, 236.0);
      reg(41, "Tr. Red", 205.0, 84.0, 75.0);
      reg(42, "Tr. Lg blue", 193.0, 223.0, 240.0);
      reg(43, "Tr. Blue", 123.0, 182.0, 232.0);
      reg(44, "Tr. Yellow", 247.0, 241.0, 141.0);
      reg(45, "Light blue", 180.0, 210.0, 228.0);
      reg(47, "Tr. Flu. Reddish orange", 217.0, 133.0, 108.0);
      reg(48, "Tr. Green", 132.0, 182.0, 141.0);
      reg(49, "Tr. Flu. Green", 248.0, 241.0, 132.0);
      reg(50, "Phosph. White", 236.0, 232.0, 222.0);
      reg(100, "Light red", 238.0, 196.0, 182.0);
      reg(101, "Medium red", 218.0, 134.0, 122.0);
      reg(102, "Medium blue", 110.0, 153.0, 202.0);
      reg(103, "Light grey", 199.0, 193.0, 183.0);
      reg(104, "Bright violet", 107.0, 50.0, 124.0);
      reg(105, "Br. yellowish orange", 226.0, 155.0, 64.0);
      reg(106, "Bright orange", 218.0, 133.0, 65.0);
      reg(107, "Bright bluish green", 0.0, 143.0, 156.0);
      reg(108, "Earth yellow", 104.0, 92.0, 67.0);
      reg(110, "Bright bluish violet", 67.0, 84.0, 147.0);
      reg(111, "Tr. Brown", 191.0, 183.0, 177.0);
      reg(112, "Medium bluish violet", 104.0, 116.0, 172.0);
      reg(113, "Tr. Medi. reddish violet", 229.0, 173.0, 200.0);
      reg(115, "Med. yellowish green", 199.0, 210.0, 60.0);
      reg(116, "Med. bluish green", 85.0, 165.0, 175.0);
      reg(118, "Light bluish green", 183.0, 215.0, 213.0);
      reg(119, "Br. yellowish green", 164.0, 189.0, 71.0);
      reg(120, "Lig. yellowish green", 217.0, 228.0, 167.0);
      reg(121, "Med. yellowish orange", 231.0, 172.0, 88.0);
      reg(123, "Br. reddish orange", 211.0, 111.0, 76.0);
      reg(124, "Bright reddish violet", 146.0, 57.0, 120.0);
      reg(125, "Light orange", 234.0, 184.0, 146.0);
      reg(126, "Tr. Bright bluish violet", 165.0, 165.0, 203.0);
      // Gold is registered again as 333 further down, which replaces this entry in BY_NAME, so
      // fromName("Gold") yields 333 while fromNumber(127) still yields this one.
      reg(127, "Gold", 220.0, 188.0, 129.0);
      reg(128, "Dark nougat", 174.0, 122.0, 89.0);
      reg(131, "Silver", 156.0, 163.0, 168.0);
      reg(133, "Neon orange", 213.0, 115.0, 61.0);
      reg(134, "Neon green", 216.0, 221.0, 86.0);
      reg(135, "Sand blue", 116.0, 134.0, 157.0);
      reg(136, "Sand violet", 135.0, 124.0, 144.0);
      reg(137, "Medium orange", 224.0, 152.0, 100.0);
      reg(138, "Sand yellow", 149.0, 138.0, 115.0);
      reg(140, "Earth blue", 32.0, 58.0, 86.0);
      reg(141, "Earth green", 39.0, 70.0, 45.0);
      reg(143, "Tr. Flu. Blue", 207.0, 226.0, 247.0);
      reg(145, "Sand blue metallic", 121.0, 136.0, 161.0);
      reg(146, "Sand violet metallic", 149.0, 142.0, 163.0);
      reg(147, "Sand yellow metallic", 147.0, 135.0, 103.0);
      reg(148, "Dark grey metallic", 87.0, 88.0, 87.0);
      reg(149, "Black metallic", 22.0, 29.0, 50.0);
      reg(150, "Light grey metallic", 171.0, 173.0, 172.0);
      reg(151, "Sand green", 120.0, 144.0, 130.0);
      reg(153, "Sand red", 149.0, 121.0, 119.0);
      reg(154, "Dark red", 123.0, 46.0, 47.0);
      reg(157, "Tr. Flu. Yellow", 255.0, 246.0, 123.0);
      reg(158, "Tr. Flu. Red", 225.0, 164.0, 194.0);
      reg(168, "Gun metallic", 117.0, 108.0, 98.0);
      reg(176, "Red flip/flop", 151.0, 105.0, 91.0);
      reg(178, "Yellow flip/flop", 180.0, 132.0, 85.0);
      reg(179, "Silver flip/flop", 137.0, 135.0, 136.0);
      reg(180, "Curry", 215.0, 169.0, 75.0);
      reg(190, "Fire Yellow", 249.0, 214.0, 46.0);
      reg(191, "Flame yellowish orange", 232.0, 171.0, 45.0);
      reg(192, "Reddish brown", 105.0, 64.0, 40.0);
      reg(193, "Flame reddish orange", 207.0, 96.0, 36.0);
      reg(194, "Medium stone grey", 163.0, 162.0, 165.0);
      reg(195, "Royal blue", 70.0, 103.0, 164.0);
      reg(196, "Dark Royal blue", 35.0, 71.0, 139.0);
      reg(198, "Bright reddish lilac", 142.0, 66.0, 133.0);
      reg(199, "Dark stone grey", 99.0, 95.0, 98.0);
      reg(200, "Lemon metalic", 130.0, 138.0, 93.0);
      reg(208, "Light stone grey", 229.0, 228.0, 223.0);
      reg(209, "Dark Curry", 176.0, 142.0, 68.0);
      reg(210, "Faded green", 112.0, 149.0, 120.0);
      reg(211, "Turquoise", 121.0, 181.0, 181.0);
      reg(212, "Light Royal blue", 159.0, 195.0, 233.0);
      reg(213, "Medium Royal blue", 108.0, 129.0, 183.0);
      reg(216, "Rust", 144.0, 76.0, 42.0);
      reg(217, "Brown", 124.0, 92.0, 70.0);
      reg(218, "Reddish lilac", 150.0, 112.0, 159.0);
      reg(219, "Lilac", 107.0, 98.0, 155.0);
      reg(220, "Light lilac", 167.0, 169.0, 206.0);
      reg(221, "Bright purple", 205.0, 98.0, 152.0);
      reg(222, "Light purple", 228.0, 173.0, 200.0);
      reg(223, "Light pink", 220.0, 144.0, 149.0);
      reg(224, "Light brick yellow", 240.0, 213.0, 160.0);
      reg(225, "Warm yellowish orange", 235.0, 184.0, 127.0);
      reg(226, "Cool yellow", 253.0, 234.0, 141.0);
      reg(232, "Dove blue", 125.0, 187.0, 221.0);
      reg(268, "Medium lilac", 52.0, 43.0, 117.0);
      reg(301, "Slime green", 80.0, 109.0, 84.0);
      reg(302, "Smoky grey", 91.0, 93.0, 105.0);
      reg(303, "Dark blue", 0.0, 16.0, 176.0);
      reg(304, "Parsley green", 44.0, 101.0, 29.0);
      reg(305, "Steel blue", 82.0, 124.0, 174.0);
      reg(306, "Storm blue", 51.0, 88.0, 130.0);
      reg(307, "Lapis", 16.0, 42.0, 220.0);
      reg(308, "Dark indigo", 61.0, 21.0, 133.0);
      reg(309, "Sea green", 52.0, 142.0, 64.0);
      reg(310, "Shamrock", 91.0, 154.0, 76.0);
      reg(311, "Fossil", 159.0, 161.0, 172.0);
      reg(312, "Mulberry", 89.0, 34.0, 89.0);
      reg(313, "Forest green", 31.0, 128.0, 29.0);
      reg(314, "Cadet blue", 159.0, 173.0, 192.0);
      reg(315, "Electric blue", 9.0, 137.0, 207.0);
      reg(316, "Eggplant", 123.0, 0.0, 123.0);
      reg(317, "Moss", 124.0, 156.0, 107.0);
      reg(318, "Artichoke", 138.0, 171.0, 133.0);
      reg(319, "Sage green", 185.0, 196.0, 177.0);
      reg(320, "Ghost grey", 202.0, 203.0, 209.0);
      // Second Lilac: the name lookup for "lilac" now resolves to 321, while 219 stays reachable
      // by number.
      reg(321, "Lilac", 167.0, 94.0, 155.0);
      reg(322, "Plum", 123.0, 47.0, 123.0);
      reg(323, "Olivine", 148.0, 190.0, 129.0);
      reg(324, "Laurel green", 168.0, 189.0, 153.0);
      reg(325, "Quill grey", 223.0, 223.0, 222.0);
      reg(327, "Crimson", 151.0, 0.0, 0.0);
      reg(328, "Mint", 177.0, 229.0, 166.0);
      reg(329, "Baby blue", 152.0, 194.0, 219.0);
      reg(330, "Carnation pink", 255.0, 152.0, 220.0);
      reg(331, "Persimmon", 255.0, 89.0, 89.0);
      reg(332, "Maroon", 117.0, 0.0, 0.0);
      reg(333, "Gold", 239.0, 184.0, 56.0);
      reg(334, "Daisy orange", 248.0, 217.0, 109.0);
      reg(335, "Pearl", 231.0, 231.0, 236.0);
      reg(336, "Fog", 199.0, 212.0, 228.0);
      reg(337, "Salmon", 255.0, 148.0, 148.0);
      reg(338, "Terra Cotta", 190.0, 104.0, 98.0);
      reg(339, "Cocoa", 86.0, 36.0, 36.0);
      reg(340, "Wheat", 241.0, 231.0, 199.0);
      reg(341, "Buttermilk", 254.0, 243.0, 187.0);
      reg(342, "Mauve", 224.0, 178.0, 208.0);
      reg(343, "Sunrise", 212.0, 144.0, 189.0);
      reg(344, "Tawny", 150.0, 85.0, 85.0);
      // Rust was already registered as 216; from here fromName("Rust") yields 345.
      reg(345, "Rust", 143.0, 76.0, 42.0);
      reg(346, "Cashmere", 211.0, 190.0, 150.0);
      reg(347, "Khaki", 226.0, 220.0, 188.0);
      reg(348, "Lily white", 237.0, 234.0, 234.0);
      reg(349, "Seashell", 233.0, 218.0, 218.0);
      reg(350, "Burgundy", 136.0, 62.0, 62.0);
      reg(351, "Cork", 188.0, 155.0, 93.0);
      reg(352, "Burlap", 199.0, 172.0, 120.0);
      reg(353, "Beige", 202.0, 191.0, 163.0);
      reg(354, "Oyster", 187.0, 179.0, 178.0);
      reg(355, "Pine Cone", 108.0, 88.0, 75.0);
      reg(356, "Fawn brown", 160.0, 132.0, 79.0);
      reg(357, "Hurricane grey", 149.0, 137.0, 136.0);
      reg(358, "Cloudy grey", 171.0, 168.0, 158.0);
      reg(359, "Linen", 175.0, 148.0, 131.0);
      reg(360, "Copper", 150.0, 103.0, 102.0);
      reg(361, "Medium brown", 86.0, 66.0, 54.0);
      reg(362, "Bronze", 126.0, 104.0, 63.0);
      reg(363, "Flint", 105.0, 102.0, 92.0);
      reg(364, "Dark taupe", 90.0, 76.0, 66.0);
      reg(365, "Burnt Sienna", 106.0, 57.0, 9.0);
      reg(1001, "Institutional white", 248.0, 248.0, 248.0);
      reg(1002, "Mid gray", 205.0, 205.0, 205.0);
      reg(1003, "Really black", 17.0, 17.0, 17.0);
      reg(1004, "Really red", 255.0, 0.0, 0.0);
      reg(1005, "Deep orange", 255.0, 176.0, 0.0);
      reg(1006, "Alder", 180.0, 128.0, 255.0);
      reg(1007, "Dusty Rose", 163.0, 75.0, 75.0);
      reg(1008, "Olive", 193.0, 190.0, 66.0);
      reg(1009, "New Yeller", 255.0, 255.0, 0.0);
      reg(1010, "Really blue", 0.0, 0.0, 255.0);
      reg(1011, "Navy blue", 0.0, 32.0, 96.0);
      reg(1012, "Deep blue", 33.0, 84.0, 185.0);
      reg(1013, "Cyan", 4.0, 175.0, 236.0);
      reg(1014, "CGA brown", 170.0, 85.0, 0.0);
      reg(1015, "Magenta", 170.0, 0.0, 170.0);
      reg(1016, "Pink", 255.0, 102.0, 204.0);
      // Replaces 1005 under the name "deep orange", so name lookup yields 1017.
      reg(1017, "Deep orange", 255.0, 175.0, 0.0);
      reg(1018, "Teal", 18.0, 238.0, 212.0);
      reg(1019, "Toothpaste", 0.0, 255.0, 255.0);
      reg(1020, "Lime green", 0.0, 255.0, 0.0);
      reg(1021, "Camo", 58.0, 125.0, 21.0);
      reg(1022, "Grime", 127.0, 142.0, 100.0);
      reg(1023, "Lavender", 140.0, 91.0, 159.0);
      reg(1024, "Pastel light blue", 175.0, 221.0, 255.0);
      reg(1025, "Pastel orange", 255.0, 201.0, 201.0);
      reg(1026, "Pastel violet", 177.0, 167.0, 255.0);
      reg(1027, "Pastel blue-green", 159.0, 243.0, 233.0);
      reg(1028, "Pastel green", 204.0, 255.0, 204.0);
      reg(1029, "Pastel yellow", 255.0, 255.0, 204.0);
      reg(1030, "Pastel brown", 255.0, 204.0, 153.0);
      reg(1031, "Royal purple", 98.0, 37.0, 209.0);
      reg(1032, "Hot pink", 255.0, 0.0, 191.0);
      // --- COMMON COLORS ---
      WHITE = fromNumber(1);                    // White
      BLACK = fromNumber(26);                   // Black
      RED = fromNumber(21);                     // Bright red
      // Same instance as RED, so comparing the two with == is true.
      BRIGHT_RED = fromNumber(21);
      REALLY_RED = fromNumber(1004);
      BLUE = fromNumber(23);                    // Bright blue
      BRIGHT_BLUE = fromNumber(23);
      REALLY_BLUE = fromNumber(1010);
      GREEN = fromNumber(37);                   // Bright green
      BRIGHT_GREEN = fromNumber(37);
      YELLOW = fromNumber(24);                  // Bright yellow
      BRIGHT_YELLOW = fromNumber(24);
      // MEDIUM_STONE_GREY stays null until this line, so a fromNumber call above with an
      // unregistered number would bind null; every number used above is registered.
      MEDIUM_STONE_GREY = fromNumber(194);      // Default color for unknown lookups
      DARK_STONE_GREY = fromNumber(199);        // Dark stone grey
   }
   /**
    * Public and final; entries built through the public constructor are not added to the lookup
    * collections.
    */
   public final int number;
   public final String name;
   public final Color3 color;

   /**
    * Builds a standalone entry without registering it; only reg adds entries to the maps and list.
    */
   public BrickColor(int number, String name, Color3 color) {
      this.number = number;
      this.name = name;
      this.color = color;
   }

   /**
    * Creates the entry, indexes it by normalized name and by number, and appends it to ALL.
    */
   private static BrickColor reg(int num, String name, double r, double g, double b) {
      BrickColor bc = new BrickColor(num, name, Color3.fromRGB(r, g, b));
      // A later registration with the same normalized name overwrites the earlier one here, while
      // BY_NUMBER and ALL keep both.
      BY_NAME.put(name.toLowerCase(Locale.ROOT).trim(), bc);
      BY_NUMBER.put(num, bc);
      ALL.add(bc);
      return bc;
   }

   // =========================================================================
   // Lookups
   // =========================================================================

   public static BrickColor fromName(String name) {
      // Resolves in three stages: exact normalized key, then a punctuation-insensitive match, then
      // a new unregistered entry numbered 0 with Color3.WHITE and the caller's original, untrimmed
      // name. Each miss builds a fresh instance. Null skips all stages.
      if (name == null) return MEDIUM_STONE_GREY;
      // Normalized the same way as the keys in reg, so " bright RED " finds Bright red (21).
      String clean = name.toLowerCase(Locale.ROOT).trim();
      BrickColor bc = BY_NAME.get(clean);
      if (bc != null) return bc;

      // Fallback: compare names with all non-alphanumeric characters stripped
      String simplified = clean.replaceAll("[^a-z0-9]", "");
      // Linear scan that re-simplifies every key on each call, e.g. "light green mint" becomes
      // "lightgreenmint" and matches the key "light green (mint)". If several keys simplified
      // alike, HashMap iteration order would decide which one wins.
      for (Map.Entry<String,BrickColor> e : BY_NAME.entrySet()) {
         // An empty or punctuation-only input simplifies to an empty string, which no registered
         // key does, so it falls through to the unregistered entry.
         if (e.getKey().replaceAll("[^a-z0-9]", "").equals(simplified)) return e.getValue();
      }

      // Fallback: unrecognized name, keep it with a white color
      return new BrickColor(0, name, Color3.WHITE);
   }

   /**
    * Direct map lookup; unknown numbers, including the 0 carried by unrecognized names from
    * fromName, return the default grey.
    */
   public static BrickColor fromNumber(int num) {
      BrickColor bc = BY_NUMBER.get(num);
      return bc != null ? bc : MEDIUM_STONE_GREY;
   }

   /**
    * Picks the nearest registered entry by squared Euclidean distance on the 0–1 channels,
    * skipping the square root because it does not change the ordering. Example: fromRGB(255, 0, 0)
    * is (1, 0, 0), equal to Really red (1004), so distance 0 selects it.
    */
   public static BrickColor fromColor(Color3 color) {
      BrickColor closest = MEDIUM_STONE_GREY;
      // Channels lie in [0, 1], so distances are at most 3 and the first entry always replaces
      // this start value.
      double minDst = Double.MAX_VALUE;

      for (BrickColor bc : ALL) {
         double dr = bc.color.r - color.r;
         double dg = bc.color.g - color.g;
         double db = bc.color.b - color.b;
         double dst = dr*dr + dg*dg + db*db;
         // Strict comparison keeps the earliest entry in registration order when two entries are
         // equally close.
         if (dst < minDst) {
            minDst = dst;
            closest = bc;
         }
      }
      return closest;
   }

   /**
    * Uniform over ALL, so names registered twice, such as Gold, can be drawn under both numbers;
    * nextInt(size) yields 0 to size - 1.
    */
   public static BrickColor random() {
      return ALL.get(RNG.nextInt(ALL.size()));
   }

   // =========================================================================
   // Instance methods
   // =========================================================================

   public Color3 getColor() { return color; }
   public String getName() { return name; }
   public int getNumber() { return number; }

   @Override
   public String toString() {
      // Prints only the name, so the two Gold entries print alike; compare numbers to tell them
      // apart.
      return name;
   }

}
