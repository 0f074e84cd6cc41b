/*
 * Names the five tabs available on the server start screen.
 */
package com.qualevel.neural.ui.screens

enum class ServerStartTab { Overview, Jobs, Agents, Services, Brain }
