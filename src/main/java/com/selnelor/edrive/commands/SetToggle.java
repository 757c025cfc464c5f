package com.selnelor.edrive.commands;

/**
 * "set toggle" is the same job as "toggle".
 */
class SetToggle extends Toggle {
}
