/*
 * The kinds an Ago can be tagged with through its typ field.
 */
package de.oblelia.posman;

enum AgoTyp
{
	AGONULL, AGOBUTTON,AGOINPUT,AGODRAWABLE, AGOTEXT, AGOLIST;
}
