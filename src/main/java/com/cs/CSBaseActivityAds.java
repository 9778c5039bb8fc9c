package com.cs;

/**
 * The base activity that the Play Games layer extends; it adds nothing to CSBaseActivity.
 */
public class CSBaseActivityAds extends CSBaseActivity
{
}
