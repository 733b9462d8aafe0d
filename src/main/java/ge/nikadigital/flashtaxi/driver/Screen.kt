/*
 * Lists the ten screens as enum constants, ordered as declared.
 */
package ge.nikadigital.flashtaxi.driver

enum class Screen { Loading, Phone, Code, Register, Home, Chat, Menu, Earnings, Payout, Support }
