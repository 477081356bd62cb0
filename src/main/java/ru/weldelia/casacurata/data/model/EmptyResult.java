/*
 * Reply type for calls whose body the app does not read.
 */
package ru.weldelia.casacurata.data.model;

public class EmptyResult {
}
