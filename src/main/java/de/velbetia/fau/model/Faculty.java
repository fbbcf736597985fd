/*
 * Lists the faculty kinds as enum constants, including a FacultyTypeNone value.
 */
package de.velbetia.fau.model;

public enum Faculty {
    FacultyTypePhilosophy,
    FacultyTypeEconomy,
    FacultyTypeLaw,
    FacultyTypeMedicine,
    FacultyTypeNat,
    FacultyTypeTech,
    FacultyTypeNone
}
