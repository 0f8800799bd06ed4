package io.lanvira.sdk.di

/**
 * Has no members. LanviraCoreComponent implements it, so anything declared here becomes part of
 * every component instance.
 */
interface LanviraCoreBindings
