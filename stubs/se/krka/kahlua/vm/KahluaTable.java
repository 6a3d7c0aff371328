// Stand-in for the game's class: only the members the chad agents use.
package se.krka.kahlua.vm;

public class KahluaTable {
}
