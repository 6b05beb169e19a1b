/*
 * Single method reporting how many strikes an item stands for; StrokeBase implements it.
 */
package pl.net.vallato.burze.strokes;

interface Countable {
    public int getStrikeCount();
}
