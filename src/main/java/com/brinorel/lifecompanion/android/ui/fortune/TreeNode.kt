package com.brinorel.lifecompanion.android.ui.fortune

import com.brinorel.lifecompanion.data.models.PasswordEntry

// Node for tree organization: entries at this level plus named child nodes
data class TreeNode(
    val entries: MutableList<PasswordEntry> = mutableListOf(),
    val children: MutableMap<String, TreeNode> = mutableMapOf()
)
